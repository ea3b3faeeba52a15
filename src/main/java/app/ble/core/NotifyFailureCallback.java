package app.ble.core;

import androidx.datastore.preferences.protobuf.b0_2;

import exception.BleException;
import listener.BleListener;

/**
 * Notify failed: in boot mode, counts the attempt and reconnects, and from the third attempt
 * also reports the failure; otherwise reconnects and reports the failure.
 */
public final class NotifyFailureCallback extends BleListener {

    public final BlePenStreamManager manager;

    public NotifyFailureCallback(BlePenStreamManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onFailure(BleException exception) {
        b0_2.e(manager.bleDeviceKey + " onNotifyFailure " + exception.toString());
        if (manager.bootMode) {
            // The attempt is counted before reconnecting, so the check below already includes this
            // attempt.
            ++manager.pendingDelay;
            manager.connectDevice(manager.bleDevice);
            if (manager.pendingDelay > 2) {
                // too many retries: the failure is reported, as outside boot mode
                manager.reportConfig.onConnectFail(manager.bleDevice, exception);
            }
        } else {
            manager.connectDevice(manager.bleDevice);
            // reportConfig must already be set, as DeviceTask kind 0 does, before a failure
            // outside boot mode.
            manager.reportConfig.onConnectFail(manager.bleDevice, exception);
        }
    }
}
