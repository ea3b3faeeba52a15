package app.ble.core;

import listener.BleListener;

// Listener with no behaviour of its own
public final class NoOpCallback extends BleListener {
}
