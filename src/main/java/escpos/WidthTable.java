/*
 * Maps counts 0 to 15 to fixed integer values, and every value it returns is also a key in
 * ByteLookupTable.
 */
package escpos;

import android.util.SparseArray;

class WidthTable {
    private final static SparseArray<Integer> widths = new SparseArray<Integer>() {
        {
            append(0, 0);
            append(1, 1);
            append(2, 3);
            append(3, 7);
            append(4, 15);
            append(5, 16);
            append(6, 31);
            append(7, 49);
            append(8, 56);
            append(9, 63);
            append(10, 121);
            append(11, 127);
            append(12, 170);
            append(13, 238);
            append(14, 247);
            append(15, 251);
        }
    };

    static int lookupWidth(int count) {
        // SparseArray.get returns null for a count outside 0..15, and unboxing that null into the
        // int return type throws NullPointerException.
        return widths.get(count);
    }
}
