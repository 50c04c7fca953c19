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

    static void writeAlignment(List<Byte> buf, Integer alignment) {
        alignment = alignment < 0 ? 0 : alignment;
        alignment = alignment > 127 ? 127 : alignment;

        if (alignment != 0) {
            buf.add((byte) 0x1B);
            buf.add((byte) 0x61);
            buf.add(alignment.byteValue());
        }
    }
}
