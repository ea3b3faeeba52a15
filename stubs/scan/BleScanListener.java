// Stand-in for the BLE client library's scan callback base: onLeScan for every named result,
// onScanStarted, onScanning for a device that passed the filters, onScanFinished with those
// devices.
package scan;

import java.util.ArrayList;

import device.BleDevice;

public abstract class BleScanListener {
    public abstract void onLeScan(BleDevice bleDevice);

    public abstract void onScanStarted();

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(ArrayList<BleDevice> scanResultList);
}
