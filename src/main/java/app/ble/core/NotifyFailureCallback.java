package app.ble.core;

import log.BleLog;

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
        BleLog.e(manager.bleDeviceKey + " onNotifyFailure " + exception.toString());
        if (manager.bootMode) {
            // The attempt is counted before reconnecting, so the check below already includes this
            // attempt.
            ++manager.retryCount;
            manager.disconnectDevice(manager.bleDevice);
            if (manager.retryCount > 2) {
                // too many retries: the failure is reported, as outside boot mode
                manager.connectCallback.onConnectFail(manager.bleDevice, exception);
            }
        } else {
            manager.disconnectDevice(manager.bleDevice);
            // connectCallback must already be set, as DeviceTask kind 0 does, before a failure
            // outside boot mode.
            manager.connectCallback.onConnectFail(manager.bleDevice, exception);
        }
    }
}
