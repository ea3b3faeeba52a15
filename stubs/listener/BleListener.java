// Stand-in for the BLE client library's callback base: the characteristic it listens on, the
// handler its results are posted to, and the failure hook.
package listener;

import android.os.Handler;

import exception.BleException;

public abstract class BleListener {
    public String uuid;
    public Handler handler;

    public void onFailure(BleException exception) {
    }
}
