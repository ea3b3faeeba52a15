package app.ble.core;

import android.bluetooth.BluetoothManager;

import context.AppContextHolder;
import device.BleDevice;

import java.util.TimerTask;

// Kind 0 syncs the pen's time while the device is connected; any other kind sets the retry counter to 100.
public final class ConnectionCheckTask extends TimerTask {
    public final int kind;
    public final Object owner;

    /**
     * owner must be a NotifyFailureCallback for kind 0 and a BlePenStreamManager for any other
     * kind; a mismatch throws ClassCastException in run.
     */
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
                // Stays 0 when the device or manager is missing, which skips the sync.
                int connected = 0;
                AppContextHolder adapter = Bluetooth.state;
                BleDevice device = mgr.bleDevice;
                if (device != null && ((BluetoothManager) adapter.bluetoothManager) != null) {
                    connected = ((BluetoothManager) adapter.bluetoothManager).getConnectionState(device.bluetoothDevice, 7);
                }
                // 2 is the connected state for the GATT profile (7).
                if (connected == 2) {
                    mgr.sendPenTimeSync(System.currentTimeMillis());
                }
                return;
            }
        }
        BlePenStreamManager mgr = (BlePenStreamManager) this.owner;
        mgr.pendingDelay = 100;
    }
}
