// Stand-in for the BLE client library's connector: one operation on one characteristic of a
// connection. Its handler (BlePenHandler kind 3) receives the results and the timeouts.
package client;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Looper;

import java.util.UUID;

import ble.pen.stream.BlePenHandler;
import connection.BleConnection;
import exception.OtherException;
import listener.BleListener;

public class BleClient {
    public static final long OPERATE_TIMEOUT = 5000;

    public final BlePenHandler handler = new BlePenHandler(this, Looper.getMainLooper(), 3);
    public final BleConnection connection;
    public final BluetoothGatt gatt;
    public BluetoothGattCharacteristic characteristic;

    public BleClient(BleConnection connection) {
        this.connection = connection;
        gatt = connection.bluetoothGatt;
    }

    public BleClient withCharacteristic(String uuid) {
        characteristic = null;
        if (gatt != null) {
            for (BluetoothGattService service : gatt.getServices()) {
                BluetoothGattCharacteristic found = service.getCharacteristic(UUID.fromString(uuid));
                if (found != null) {
                    characteristic = found;
                    break;
                }
            }
        }
        return this;
    }

    public void removeNotifyTimeout() {
        handler.removeMessages(17);
    }

    @SuppressWarnings("deprecation")
    public void writeCharacteristic(byte[] data, BleListener callback) {
        // Only a missing gatt or characteristic is refused here; the library's connector also
        // fails on empty data and on a characteristic without write properties before it writes.
        if (gatt == null || characteristic == null) {
            callback.onFailure(new OtherException("gatt or characteristic equal null"));
            return;
        }
        callback.handler = handler;
        synchronized (connection) {
            connection.writeCallbacks.put(characteristic.getUuid().toString(), callback);
        }
        handler.sendMessageDelayed(handler.obtainMessage(49, callback), OPERATE_TIMEOUT);
        characteristic.setValue(data);
        if (!gatt.writeCharacteristic(characteristic)) {
            handler.removeMessages(49);
            callback.onFailure(new OtherException("gatt writeCharacteristic fail"));
        }
    }
}
