// Stand-in for a renamed library internal with two roles here: the BLE log (e, k) and the base
// of scan callbacks (v: every named result, x: scan started, y: a device that passed the
// filters, w: scan finished with those devices). a is the BLE manager singleton.
package androidx.datastore.preferences.protobuf;

import android.util.Log;

import java.util.ArrayList;

import app.ble.core.Bluetooth;
import context.AppContextHolder;
import device.BleDevice;

public abstract class b0_2 {
    public static final AppContextHolder a = Bluetooth.state;

    public static void e(String message) {
        Log.e("BleLog", message);
    }

    public static void k(String message) {
        Log.i("BleLog", message);
    }

    public abstract void v(BleDevice bleDevice);

    public abstract void x();

    public abstract void y(BleDevice bleDevice);

    public abstract void w(ArrayList<BleDevice> scanResultList);
}
