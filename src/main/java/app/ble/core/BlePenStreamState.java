package app.ble.core;

import java.util.LinkedList;

import app.ble.callback.BleGattCallback;

/**
 * The stream manager's link and queue state, set by BlePenHandler and the failure callbacks.
 * Fields, so the handler's and the callbacks' reads and writes reach them as they are written.
 */
public abstract class BlePenStreamState {
    // The callback of the connect that MainActivity started; it hears about the link.
    public BleGattCallback connectCallback;
    // Frames written one at a time, the next on each write result.
    public LinkedList<Object> writeQueue;
    // Frames that wait for their reply (request code + 0x80) before the next is written.
    public LinkedList<Object> responseQueue;
    public String lastCommand;
    public boolean responseReceived;
    public int resendCount;
    public WriteFailureCallback writeCallback;
    public NotifyFailureCallback notifyCallback;
    public boolean notifyEnabled;
    public boolean notifyReady;
    public boolean rebootConnect;
    public int reconnectCount;
    public int penMode;
    public boolean receiving;
    public boolean reading;
    public int readCount;
    public int storedCount;
    public int totalCount;
    public Object pendingPoints;
    public String hexBuffer;
}
