// Stand-in for the BLE client library's hex helper: hex text to bytes and back, as the pen's frames are
// written ("0208002B").
package hex;

public final class HexUtil {
    private HexUtil() {
    }

    // Upper-case hex, with a space after each byte when addSpace is set.
    public static String formatHexString(byte[] data, boolean addSpace) {
        if (data == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            text.append(String.format("%02X", b & 0xFF));
            if (addSpace) {
                text.append(' ');
            }
        }
        return addSpace ? text.toString().trim() : text.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
