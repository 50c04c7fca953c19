/*
 * Appends one of three reset sequences to a byte list. The two variants agree on Command (0x1B
 * 0x40) and differ only in the second byte of the Reset and ResetWithPrint sequences, 0x18 versus
 * 0x3F.
 */
package escpos;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ResetCommands {
    public enum ResetMode {
        Command, Reset, ResetWithPrint
    }

    static void writeResetStandard(List<Byte> buf, ResetMode mode) {
        // The fixed-size lists from Arrays.asList are copied element by element into buf, so buf
        // stays growable. A null mode finds no entry, leaving addAll with null.
        buf.addAll(new HashMap<ResetMode, List<Byte>>() {{
            put(ResetMode.Command, Arrays.asList((byte) 0x1B, (byte) 0x40));
            put(ResetMode.Reset, Arrays.asList((byte) 0x1B, (byte) 0x18, (byte) 0x40, (byte) 0x0A, (byte) 0x00));
            put(ResetMode.ResetWithPrint, Arrays.asList((byte) 0x1B, (byte) 0x18, (byte) 0x0A, (byte) 0x00));
        }}.get(mode));
    }

    static void writeResetAlternate(List<Byte> buf, ResetMode mode) {
        buf.addAll(new HashMap<ResetMode, List<Byte>>() {{
            put(ResetMode.Command, Arrays.asList((byte) 0x1B, (byte) 0x40));
            put(ResetMode.Reset, Arrays.asList((byte) 0x1B, (byte) 0x3F, (byte) 0x40, (byte) 0x0A, (byte) 0x00));
            put(ResetMode.ResetWithPrint, Arrays.asList((byte) 0x1B, (byte) 0x3F, (byte) 0x0A, (byte) 0x00));
        }}.get(mode));
    }
}
