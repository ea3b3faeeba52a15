/*
 * Timer task that picks its work by kind, taking its stream manager from a NotifyFailureCallback
 * owner for kind 0 and from a BlePenStreamManager owner otherwise, so the owner passed in must
 * match the kind or the cast fails.
 */
package app.ble.core;

import android.bluetooth.BluetoothProfile;

import context.AppContextHolder;
import device.BleDevice;

import java.util.TimerTask;

// Kind 0 syncs the pen's time while the device is connected; any other kind sets the retry counter to 100.
public final class ConnectionCheckTask extends TimerTask {
    public final int kind;
    public final Object owner;

    public ConnectionCheckTask(int kind, Object owner) {
        super();
        this.kind = kind;
        this.owner = owner;
    }
    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                BlePenStreamManager mgr = ((NotifyFailureCallback) this.owner).manager;
                int connected = 0;
                AppContextHolder bleManager = Bluetooth.state;
                BleDevice device = mgr.bleDevice;
                if (device != null && bleManager.bluetoothManager != null) {
                    // connected stays 0 when either the device or the system Bluetooth manager is
                    // null, so no time sync is sent then.
                    connected = bleManager.bluetoothManager.getConnectionState(device.bluetoothDevice, BluetoothProfile.GATT);
                }
                if (connected == BluetoothProfile.STATE_CONNECTED) {
                    mgr.sendPenTimeSync(System.currentTimeMillis());
                }
                return;
            }
        }
        BlePenStreamManager mgr = (BlePenStreamManager) this.owner;
        // Any kind but 0 reaches this line, since case 0 returns.
        mgr.retryCount = 100;
    }
}
