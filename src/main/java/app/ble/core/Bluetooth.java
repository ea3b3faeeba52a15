package app.ble.core;

import context.AppContextHolder;
import scan.BleScanListener;

/**
 * Holds the shared instance used to connect devices and to look up their connection state.
 */
public abstract class Bluetooth {

    /**
     * Static and created when the class loads, so every caller shares this one holder.
     */
    public static final AppContextHolder state = new AppContextHolder();

    public static void scan(BleScanListener callback) {
        state.scan(callback);
    }
}
