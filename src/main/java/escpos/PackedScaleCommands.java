/*
 * Writes a character width either as one packed byte after 0x1D 0x21 or, in the legacy form, as
 * 0x1B 0x57 followed by the width minus one.
 */
package escpos;

import java.util.List;

class PackedScaleCommands {
    static void writeTextWidth(List<Byte> buf, Integer scale) {
        scale = scale < 1 ? 1 : scale;
        scale = scale > 8 ? 8 : scale;

        // only the high nibble is scaled, the low nibble stays at zero
        byte scaleData = (byte) ((scale - 1) << 4);

        buf.add((byte) 0x1D);
        buf.add((byte) 0x21);
        buf.add(scaleData);
    }

    static void writeTextWidthLegacy(List<Byte> buf, Integer width) {
        width = width < 1 ? 1 : width;
        width = width > 6 ? 6 : width;

        buf.add((byte) 0x1B);
        buf.add((byte) 0x57);
        // The legacy width is clamped to 1..6, so the sent byte runs from 0x00 to 0x05. For
        // example, 3 sends 0x02.
        buf.add((byte) (width - 1));
    }
}
