/*
 * Sets both character scale factors at once, either packed into one byte or, in the legacy form,
 * as two separate three-byte commands.
 */
package escpos;

import java.util.List;

class PrintAreaCommands {
    static void writeCharacterScale(List<Byte> buf, Integer width, Integer height) {
        width = width < 1 ? 1 : width;
        width = width > 8 ? 8 : width;

        height = height < 1 ? 1 : height;
        height = height > 8 ? 8 : height;

        width = width - 1;
        height = height - 1;

        // Width minus one fills the high nibble and height minus one the low nibble, so width 2
        // and height 3 give 0x12. With both clamped to 1..8, the byte stays within 0x00..0x77.
        byte scaleData = (byte) ((width << 4) | height);

        buf.add((byte) 0x1D);
        buf.add((byte) 0x21);
        buf.add(scaleData);
    }

    static void writeCharacterScaleLegacy(List<Byte> buf, Integer width, Integer height) {
        width = width < 1 ? 1 : width;
        width = width > 6 ? 6 : width;

        height = height < 1 ? 1 : height;
        height = height > 6 ? 6 : height;

        width = width - 1;
        height = height - 1;

        // Both commands are always written, even when a factor is 1, and each carries a value from
        // 0 to 5.
        buf.add((byte) 0x1B);
        buf.add((byte) 0x57);
        buf.add(width.byteValue());
        buf.add((byte) 0x1B);
        buf.add((byte) 0x68);
        buf.add(height.byteValue());
    }
}
