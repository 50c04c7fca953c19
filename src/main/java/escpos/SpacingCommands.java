package escpos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SpacingCommands {
    static void writeLineSpacing(List<Byte> buf, Integer density) {
        density = density < 0 ? 0 : density;
        density = density > 255 ? 255 : density;

        buf.add((byte) 0x1B);
        buf.add((byte) 0x33);
        buf.add(density.byteValue());
    }

    static void writeCharacterSpacing(List<Byte> buf, Integer spacing) {
        Integer base = spacing <= 24 ? 24 : 32;

        Map<Integer, Byte> spacingMap = new HashMap<Integer, Byte>() {{
            put(24, (byte) 0x30);
            put(32, (byte) 0x31);
        }};

        buf.add((byte) 0x1B);
        buf.add((byte) 0x7A);
        buf.add(spacingMap.get(base));
    }

}
