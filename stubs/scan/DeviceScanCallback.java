// Stand-in for the BLE client library's scan session: the filters BlePenHandler (kind 4) applies
// to each result, and the devices found so far.
package scan;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import ble.pen.stream.BlePenHandler;
import device.BleDevice;

public class DeviceScanCallback {
    public final BleScanListener callback;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final String[] deviceNames;
    public final String deviceMac;
    public final boolean fuzzy;
    public final ArrayList<BleDevice> found = new ArrayList<>();
    private final BlePenHandler handler = new BlePenHandler(Looper.getMainLooper(), this);

    public final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            handler.obtainMessage(0, new BleDevice(result.getDevice(), result.getRssi(), record,
                    result.getTimestampNanos())).sendToTarget();
        }
    };

    public DeviceScanCallback(BleScanListener callback, String[] deviceNames, String deviceMac, boolean fuzzy) {
        this.callback = callback;
        this.deviceNames = deviceNames;
        this.deviceMac = deviceMac;
        this.fuzzy = fuzzy;
    }

    // Each device is reported once per scan.
    public void onDeviceFound(BleDevice device) {
        for (BleDevice known : found) {
            if (known.getKey().equals(device.getKey())) {
                return;
            }
        }
        found.add(device);
        callback.onScanning(device);
    }
}
