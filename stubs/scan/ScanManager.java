// Stand-in for the BLE client library's scanner (one object, reached as ScanManager.controller):
// it runs android.bluetooth's LE scan and reports to a BleScanListener: onScanStarted when the
// scan starts, onScanning for each device that passes the filters, onScanFinished with those
// devices when it ends.
package scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;

import java.util.ArrayList;

import app.ble.core.Bluetooth;
import device.BleDevice;

public class ScanManager {
    public static final ScanManager controller = new ScanManager();
    public static final long SCAN_TIMEOUT = 10000;

    // 0 idle, 2 scanning.
    public int state;
    private DeviceScanCallback current;
    private BluetoothLeScanner scanner;
    private final Runnable timeout = this::stopScan;

    public synchronized void scan(BleScanListener callback, String[] deviceNames, String deviceMac, boolean fuzzy) {
        stopScan();
        BluetoothAdapter adapter = Bluetooth.state.bluetoothAdapter;
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        current = new DeviceScanCallback(callback, deviceNames, deviceMac, fuzzy);
        state = 2;
        callback.onScanStarted();
        if (scanner == null) {
            stopScan();
            return;
        }
        current.mainHandler.postDelayed(timeout, SCAN_TIMEOUT);
        scanner.startScan(current.scanCallback);
    }

    public synchronized void stopScan() {
        DeviceScanCallback done = current;
        if (done == null) {
            return;
        }
        current = null;
        state = 0;
        done.mainHandler.removeCallbacks(timeout);
        if (scanner != null) {
            scanner.stopScan(done.scanCallback);
        }
        done.callback.onScanFinished(new ArrayList<BleDevice>(done.found));
    }
}
