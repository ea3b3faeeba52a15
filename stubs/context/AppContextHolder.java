// Stand-in for the BLE client library's manager singleton (Bluetooth.state, pen.BlePenManager's
// client): the app context, the Bluetooth manager and adapter, the registry of
// connections, and connect, write, scan and disconnect over android.bluetooth.
package context;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import app.ble.callback.BleGattCallback;
import connection.BleConnection;
import device.BleDevice;
import exception.OtherException;
import listener.BleListener;
import registry.DeviceRegistry;
import scan.BleScanListener;
import scan.ScanManager;

public class AppContextHolder {
    // The pen's service characteristic: it notifies and takes writes.
    public static final String PEN_CHARACTERISTIC = "0000fff2-0000-1000-8000-00805f9b34fb";

    public Context context;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothManager bluetoothManager;
    public DeviceRegistry registry = new DeviceRegistry();
    // How many times a failed connect is tried again, 10 s apart.
    public int connectRetries = 1;

    public void init(Context context) {
        this.context = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothManager = manager;
        bluetoothAdapter = manager == null ? null : manager.getAdapter();
        registry = new DeviceRegistry();
    }

    public void scan(BleScanListener callback) {
        ScanManager.controller.scan(callback, null, null, false);
    }

    // The callback connects to the device it is looking for once the scan finds it.
    public void scanAndConnect(BleScanListener callback) {
        scan(callback);
    }

    public void connect(BleDevice device, BleGattCallback callback) {
        if (device == null || bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            callback.onConnectFail(device, new OtherException("Not Found Device Exception Occurred!"));
            return;
        }
        callback.onConnectStart();
        BleConnection connection = registry.buildConnecting(device);
        connection.retryCount = -connectRetries;
        connection.connect(device, callback);
    }

    public void write(BleDevice device, byte[] data, BleListener callback) {
        BleConnection connection = registry.getConnection(device);
        if (connection == null) {
            callback.onFailure(new OtherException("This device not connect!"));
            return;
        }
        connection.newConnector().withCharacteristic(PEN_CHARACTERISTIC).writeCharacteristic(data, callback);
    }

    public void disconnect(BleDevice device) {
        BleConnection connection = registry.getConnection(device);
        if (connection != null) {
            connection.disconnect();
        }
    }
}
