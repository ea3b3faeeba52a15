// Stand-in for the BLE client library's result task: hands every named scan result to the scan
// callback's v before any filter.
package scan;

import device.BleDevice;

public class ScanResultRunnable implements Runnable {
    public final DeviceScanCallback owner;
    public final BleDevice device;
    public final int kind;

    public ScanResultRunnable(DeviceScanCallback owner, BleDevice device, int kind) {
        this.owner = owner;
        this.device = device;
        this.kind = kind;
    }

    @Override
    public void run() {
        owner.callback.onLeScan(device);
    }
}
