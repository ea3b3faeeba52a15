// Stand-in for the BLE client library's GATT failure: the GATT and its status travel with it.
package exception;

import android.bluetooth.BluetoothGatt;

public class GattException extends BleException {
    public BluetoothGatt gatt;
    public int gattStatus;

    public GattException(int code, String description) {
        super(code, description);
    }
}
