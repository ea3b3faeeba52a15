// Stand-in for the BLE client library's scanner (one object, reached as ScanManager.controller):
// it runs android.bluetooth's LE scan and reports to a b0_2 scan callback: x when the scan
// starts, y for each device that passes the filters, w with those devices when it ends.
package scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;

import java.util.ArrayList;

import androidx.datastore.preferences.protobuf.b0_2;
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

    public synchronized void scan(b0_2 callback, String[] deviceNames, String deviceMac, boolean fuzzy) {
        stopScan();
        BluetoothAdapter adapter = Bluetooth.state.endpoint;
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        current = new DeviceScanCallback(callback, deviceNames, deviceMac, fuzzy);
        state = 2;
        callback.x();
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
        done.callback.w(new ArrayList<BleDevice>(done.found));
    }
}
