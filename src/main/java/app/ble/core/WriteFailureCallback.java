/*
 * Handles a failed write for the stream manager it is built with, reading the shared Bluetooth
 * state and changing that manager's writeQueue, responseQueue and handler. A resend is not done
 * here but posted to the manager's handler as a message whose what is 2 and whose obj is the
 * command string.
 */
package app.ble.core;

import android.bluetooth.BluetoothProfile;
import android.os.Message;

import log.BleLog;

import context.AppContextHolder;
import device.BleDevice;
import exception.BleException;
import listener.BleListener;

import java.util.LinkedList;

/**
 * Failed write: clears both command queues when the device is disconnected, then re-sends
 * the next queued command after 500 ms unless it starts with "0242".
 */
public final class WriteFailureCallback extends BleListener {

    public final BlePenStreamManager manager;

    public WriteFailureCallback(BlePenStreamManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onFailure(BleException exception) {
        BleLog.e("onWrite Failure because ".concat(exception.description));
        AppContextHolder bleManager = Bluetooth.state;
        BleDevice device = manager.bleDevice;
        // Starting at 0, which equals STATE_DISCONNECTED, means a null device or a null system
        // manager counts as disconnected and empties both queues.
        int connectionState = 0;
        if (device != null && bleManager.bluetoothManager != null) {
            connectionState = bleManager.bluetoothManager.getConnectionState(device.bluetoothDevice, BluetoothProfile.GATT);
        }
        String description = exception.description;
        if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
            manager.writeQueue.clear();
            manager.responseQueue.clear();
            BleLog.e("onWrite Failure because no device clear cmdlist ".concat(description));
        }
        LinkedList queue = manager.writeQueue;
        if (queue != null && queue.size() > 0) {
            // The head command leaves the queue whether or not it is resent; after the queues were
            // cleared the size check fails and nothing is resent.
            String cmd = (String) manager.writeQueue.remove();
            if (cmd.startsWith("0242")) {
                return;
            }

            Message message = Message.obtain();
            message.what = 2;
            message.obj = cmd;
            // The handler's case for what 2 does the actual rewrite 500 ms later; this callback
            // neither waits for nor checks it.
            manager.handler.sendMessageDelayed(message, 500L);
            StringBuilder log = new StringBuilder();
            log.append("onWrite Failure because ");
            log.append(description);
            log.append(" and delaed 500ms reWrite once ");
            log.append(cmd);
            BleLog.e(log.toString());
        }
    }
}
