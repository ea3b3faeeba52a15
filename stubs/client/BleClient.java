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
    public final BleConnection target;
    public final BluetoothGatt source;
    public BluetoothGattCharacteristic endpoint;

    public BleClient(BleConnection connection) {
        target = connection;
        source = connection.bluetoothGatt;
    }

    public BleClient withCharacteristic(String uuid) {
        endpoint = null;
        if (source != null) {
            for (BluetoothGattService service : source.getServices()) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuid));
                if (characteristic != null) {
                    endpoint = characteristic;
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
        if (source == null || endpoint == null) {
            callback.onFailure(new OtherException("gatt or characteristic equal null"));
            return;
        }
        callback.handler = handler;
        synchronized (target) {
            target.writeCallbacks.put(endpoint.getUuid().toString(), callback);
        }
        handler.sendMessageDelayed(handler.obtainMessage(49, callback), OPERATE_TIMEOUT);
        endpoint.setValue(data);
        if (!source.writeCharacteristic(endpoint)) {
            handler.removeMessages(49);
            callback.onFailure(new OtherException("gatt writeCharacteristic fail"));
        }
    }
}
