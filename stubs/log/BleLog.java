// Stand-in for the BLE client library's log: errors and information under one tag.
package log;

import android.util.Log;

public final class BleLog {
    private BleLog() {
    }

    public static void e(String message) {
        Log.e("BleLog", message);
    }

    public static void i(String message) {
        Log.i("BleLog", message);
    }
}
