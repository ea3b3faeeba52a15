// Stand-in for the BLE client library's exception base: a code and a description.
package exception;

public class BleException extends Exception {
    public final int code;
    public final String description;

    public BleException(int code, String description) {
        super(description);
        this.code = code;
        this.description = description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "'}";
    }
}
