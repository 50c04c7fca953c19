/*
 * Keeps a fixed, ascending set of keys from 0 to 255, each mapped to a zero-length byte array, and
 * looks them up either from a signed byte or from a plain int. A key outside the set makes either
 * lookup return null.
 */
package escpos;

import android.util.SparseArray;

class ByteLookupTable {
    private final static SparseArray<byte[]> table = new SparseArray<byte[]>() {
        {
            append(0, new byte[] {});
            append(1, new byte[] {});
            append(3, new byte[] {});
            append(7, new byte[] {});
            append(15, new byte[] {});
            append(16, new byte[] {});
            append(31, new byte[] {});
            append(49, new byte[] {});
            append(56, new byte[] {});
            append(63, new byte[] {});
            append(121, new byte[] {});
            append(127, new byte[] {});
            append(170, new byte[] {});
            append(238, new byte[] {});
            append(247, new byte[] {});
            append(251, new byte[] {});
            append(253, new byte[] {});
            append(254, new byte[] {});
            append(255, new byte[] {});
        }
    };

    static byte[] lookupByte(byte data) {
        // Masking with 0xFF first turns the signed byte into 0..255, so (byte) 0xFE, which Java
        // holds as -2, finds key 254.
        return table.get(data & 0xFF);
    }

    static byte[] lookupInt(int data) {
        // No masking happens here, so a negative int never matches a key.
        return table.get(data);
    }
}
