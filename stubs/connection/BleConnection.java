// Stand-in for the BLE client library's per-device connection: it drives android.bluetooth's GATT
// for one device and posts what happens to its BlePenHandler (kind 2) as the messages that
// handler expects: 1 connect failed, 2 disconnected, 3 retry, 4 discover services, 5 discovery
// failed, 6 services discovered, 7 connect timed out. Notify, write and MTU results go to the
// handler of the callback that asked for them (18/19, 50, 98).
package connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;

import app.ble.callback.BleGattCallback;
import app.ble.core.Bluetooth;
import ble.pen.stream.BlePenHandler;
import client.BleClient;
import device.BleDevice;
import device.GattEvent;
import listener.BleListener;

public class BleConnection {
    public static final long CONNECT_TIMEOUT = 10000;

    public BleDevice bleDevice;
    public BluetoothGatt bluetoothGatt;
    public BleGattCallback connectCallback;
    public final BlePenHandler mainHandler = new BlePenHandler(this, Looper.getMainLooper(), 2);
    // Negative while retries are left: -n gives n more attempts.
    public int retryCount;
    // 1 connecting, 2 linked, 3 services discovered, 4 failed, 5 disconnected.
    public int connectState;
    public boolean activeDisconnect;
    public BleListener mtuCallback;
    public final HashMap<String, BleListener> notifyCallbacks = new HashMap<>();
    public final HashMap<String, BleListener> writeCallbacks = new HashMap<>();

    public BleConnection(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public synchronized BluetoothGatt connect(BleDevice device, BleGattCallback callback) {
        bleDevice = device;
        connectCallback = callback;
        connectState = 1;
        mainHandler.sendEmptyMessageDelayed(7, CONNECT_TIMEOUT);
        bluetoothGatt = device.bluetoothDevice.connectGatt(Bluetooth.state.context, false, gattCallback,
                BluetoothDevice.TRANSPORT_LE);
        return bluetoothGatt;
    }

    public synchronized void disconnect() {
        activeDisconnect = true;
        disconnectGatt();
    }

    public synchronized void disconnectGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    // BluetoothGatt.refresh() is hidden; where it can't be reached the cache stays.
    public synchronized void refreshDeviceCache() {
        try {
            if (bluetoothGatt != null) {
                bluetoothGatt.getClass().getMethod("refresh").invoke(bluetoothGatt);
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
    }

    public synchronized void closeGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        bluetoothGatt = null;
    }

    public synchronized void clearCallbacks() {
        notifyCallbacks.clear();
        writeCallbacks.clear();
    }

    public BleClient newConnector() {
        return new BleClient(this);
    }

    private void post(int what, Object obj) {
        mainHandler.obtainMessage(what, obj).sendToTarget();
    }

    private static void postResult(BleListener callback, int what, Bundle data) {
        if (callback != null && callback.handler != null) {
            Message message = callback.handler.obtainMessage(what, callback);
            message.setData(data);
            callback.handler.sendMessage(message);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Decided on the handler's thread, so a GATT closed in the meantime is ignored.
            mainHandler.post(() -> {
                if (gatt != bluetoothGatt) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    mainHandler.removeMessages(7);
                    connectState = 2;
                    // Service discovery is requested at once here, whereas the library's
                    // connection sends that request 500 ms after the link comes up.
                    post(4, null);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (connectState == 1) {
                        mainHandler.removeMessages(7);
                        post(1, new GattEvent(status, false));
                    } else if (connectState == 2 || connectState == 3) {
                        post(2, new GattEvent(status, activeDisconnect));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mainHandler.post(() -> {
                if (gatt == bluetoothGatt) {
                    post(status == BluetoothGatt.GATT_SUCCESS ? 6 : 5, new GattEvent(status, false));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Bundle data = new Bundle();
            data.putByteArray("notify_value", characteristic.getValue());
            // Only notify callbacks are looked up here; the library's connection also delivers
            // changes to callbacks registered for indications.
            postResult(notifyCallbacks.get(characteristic.getUuid().toString()), 19, data);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Bundle data = new Bundle();
            data.putInt("notify_status", status);
            postResult(notifyCallbacks.get(descriptor.getCharacteristic().getUuid().toString()), 18, data);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Bundle data = new Bundle();
            data.putInt("write_status", status);
            data.putByteArray("write_value", characteristic.getValue());
            postResult(writeCallbacks.get(characteristic.getUuid().toString()), 50, data);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            Bundle data = new Bundle();
            data.putInt("mtu_status", status);
            data.putInt("mtu_value", mtu);
            postResult(mtuCallback, 98, data);
        }
    };
}
