package escpos;

import java.util.List;

class CharacterScaleCommands {
    static void writeTextHeight(List<Byte> buf, Integer scale) {
        scale = scale < 1 ? 1 : scale;
        scale = scale > 8 ? 8 : scale;

        // width nibble stays at zero (single width), only the low nibble is scaled
        byte scaleData = (byte) (scale - 1);

        buf.add((byte) 0x1D);
        buf.add((byte) 0x21);
        buf.add(scaleData);
    }

    static void writeTextHeightLegacy(List<Byte> buf, Integer height) {
        // it can have up to six values (1 - 6) as values to the subcommand
        height = height < 1 ? 1 : height;
        height = height > 6 ? 6 : height;

        height = height - 1;

        buf.add((byte) 0x1B);
        buf.add((byte) 0x68);
        buf.add(height.byteValue());
    }
}
