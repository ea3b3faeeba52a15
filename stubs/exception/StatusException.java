// Stand-in for the BLE client library's failure carrying a GATT status other than success.
package exception;

public class StatusException extends BleException {
    public StatusException(int status) {
        super(status, "Gatt status " + status);
    }
}
