// Stand-in for the BLE client library's scanned device: the Android device and its scan data.
package device;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    public final BluetoothDevice bluetoothDevice;
    public final int rssi;
    public final byte[] scanRecord;
    public final long timestampNanos;

    public BleDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord, long timestampNanos) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestampNanos = timestampNanos;
    }

    public String getName() {
        return bluetoothDevice.getName();
    }

    public String getMac() {
        return bluetoothDevice.getAddress();
    }

    // Connections are registered under this key.
    public String getKey() {
        return getName() + getMac();
    }
}
