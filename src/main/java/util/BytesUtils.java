/*
 * Formats raw bytes as text for logs and broadcasts.
 */
package util;

/** Byte helpers of the smart-scale SDK. */
public final class BytesUtils {
    private BytesUtils() {
    }

    /** Lower-case hex, two digits a byte and no separators: {0x02, 0x0f} gives "020f". */
    public static String bytesToString(byte[] data) {
        if (data == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Shifting a negative byte extends its sign, so the mask keeps only four bits: (byte)
            // 0xCA >> 4 is -4, masked to 12, giving 'c'. An empty array gives "".
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
