// Stand-in for a renamed library internal: hex text to bytes and back, as the pen's frames are
// written ("0208002B").
package androidx.datastore.preferences.protobuf;

public final class d_2 {
    private d_2() {
    }

    // Upper-case hex, with a space after each byte when addSpace is set.
    public static String t(byte[] data, boolean addSpace) {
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

    public static byte[] z(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }
}
