/*
 * Turns inverted printing on or off: three bytes with a 0x00 or 0x01 argument in the standard
 * form, or two bytes in the legacy form.
 */
package escpos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ToggleCommands {
    public static void writeInvert(List<Byte> buf, Boolean on) {
        Map<Boolean, Byte> invertMap = new HashMap<Boolean, Byte>() {{
            put(false, (byte) 0x00);
            put(true, (byte) 0x01);
        }};

        buf.add((byte) 0x1D);
        buf.add((byte) 0x42);
        buf.add(invertMap.get(on));
    }

    public static void writeInvertLegacy(List<Byte> buf, Boolean on) {
        Map<Boolean, Byte> invertMap = new HashMap<Boolean, Byte>() {{
            // The legacy form carries the state in the command byte itself: 0x34 for on and 0x35
            // for off.
            put(false, (byte) 0x35);
            put(true, (byte) 0x34);
        }};

        buf.add((byte) 0x1B);
        buf.add(invertMap.get(on));
    }
}
