package app.ble.core;

import android.os.Handler;

import app.ble.callback.BleGattCallback;
import device.BleDevice;
import dispatch.PostedTask;
import tasks.ResultCallable;
import tasks.ResultConsumer;

// Kind 0 stores the gatt callback on the manager and connects the device;
// any other kind runs a callable and posts its result to a handler.
public final class DeviceTask implements Runnable {
    public final int kind;
    public Object owner;
    public Object target;
    public Object argument;

    /**
     * Kind 1 runs the callable path. The caller must set owner to a Handler, target to a
     * ResultCallable and argument to a ResultConsumer before run.
     */
    public DeviceTask() {
        this.kind = 1;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // The callback is stored on the manager before connecting, so it is already in
                // place when connect starts reporting.
                BleGattCallback callback = ((BlePenStreamManager) this.owner).connectCallback = (BleGattCallback) this.target;
                Bluetooth.state.connect((BleDevice) this.argument, callback);
                return;
            }
            default: {
                Object result = null;
                try {
                    result = ((ResultCallable) this.target).call();
                } catch (Exception e) {
                    // a failed call posts a null result
                }
                PostedTask after = new PostedTask((ResultConsumer) this.argument, result, 4, false);
                ((Handler) this.owner).post(after);
                return;
            }
        }
    }

    public DeviceTask(BlePenStreamManager manager, BleGattCallback callback, BleDevice device) {
        this.kind = 0;
        this.owner = manager;
        this.target = callback;
        this.argument = device;
    }

}
