/*
 * Emits line-feed commands to a byte list, clamping the count to 0..255 in the standard form and
 * to 0..127 in the legacy form.
 */
package escpos;

import java.util.List;

class FeedAlignCommands {
    static void writeFeedLines(List<Byte> buf, Integer lines) {
        lines = lines < 0 ? 0 : lines;
        lines = lines > 255 ? 255 : lines;

        buf.add((byte) 0x1B);
        buf.add((byte) 0x64);
        buf.add(lines.byteValue());
    }

    static void writeFeedLinesLegacy(List<Byte> buf, Integer lines) {
        lines = lines < 0 ? 0 : lines;
        lines = lines > 127 ? 127 : lines;

        // Unlike the standard writer, a zero count adds no bytes at all.
        if (lines != 0) {
            buf.add((byte) 0x1B);
            buf.add((byte) 0x61);
            buf.add(lines.byteValue());
        }
    }
}
