// Stand-in for the BLE client library's catch-all failure (timeouts and refusals).
package exception;

public class OtherException extends BleException {
    public OtherException() {
        this("Timeout Exception Occurred!");
    }

    public OtherException(String description) {
        super(102, description);
    }
}
