/*
 * Writes line spacing either as an exact dot count, clamped to 0..255, or in the legacy form as
 * one of two fixed choices.
 */
package escpos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SpacingCommands {
    static void writeLineSpacing(List<Byte> buf, Integer dots) {
        dots = dots < 0 ? 0 : dots;
        dots = dots > 255 ? 255 : dots;

        buf.add((byte) 0x1B);
        buf.add((byte) 0x33);
        buf.add(dots.byteValue());
    }

    static void writeLineSpacingLegacy(List<Byte> buf, Integer dots) {
        // Any value up to 24, including negatives, selects 0x30, and anything above selects 0x31.
        // So 30 dots is sent as 0x31.
        Integer base = dots <= 24 ? 24 : 32;

        Map<Integer, Byte> spacingMap = new HashMap<Integer, Byte>() {{
            put(24, (byte) 0x30);
            put(32, (byte) 0x31);
        }};

        buf.add((byte) 0x1B);
        buf.add((byte) 0x7A);
        buf.add(spacingMap.get(base));
    }

}
