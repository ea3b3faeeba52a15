// Stand-in for the BLE client library's connection-change event: the GATT status, and whether
// the app itself ended the link.
package device;

public class GattEvent {
    public final int status;
    public final boolean isActive;

    public GattEvent(int status, boolean isActive) {
        this.status = status;
        this.isActive = isActive;
    }
}
