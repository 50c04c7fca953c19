/*
 * Helpers that join a list of byte chunks into one array, sized exactly by summing chunk lengths
 * first, and read a byte as 0 to 255.
 */
package printer.escpos;

import java.util.List;

public class ByteUtils {
    static int totalLength(List<byte[]> list) {
        int length = 0;
        for (byte[] a : list)
            length += a.length;
        return length;
    }

    /**
     * Chunks are copied in list order; an empty list gives an empty array.
     */
    static byte[] concat(List<byte[]> list) {
        byte[] all = new byte[totalLength(list)];
        int pos = 0;
        for (byte[] a : list) {
            System.arraycopy(a, 0, all, pos, a.length);
            pos += a.length;
        }
        return all;
    }

    /** Reads a byte as a value from 0 to 255. */
    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }
}
