/*
 * Appends a bit-image command, with the same column pattern repeated, to a byte list the caller
 * supplies. Both methods clamp the requested length to 1..1024 and write a header that carries
 * that count as two bytes, low byte first. They then repeat the three-byte pattern for the chosen
 * LineThickness once per column; the two methods differ only in their header bytes.
 */
package escpos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BitImageCommands {

    static void writeBitImage(List<Byte> commands, LineThickness mode, Integer length) {
        // Each thickness maps to a 24-bit pattern that the three shifts below split into bytes,
        // high first; Thin, 4096 or 0x001000, is sent as 0x00, 0x10, 0x00.
        Map<LineThickness, Integer> dictionary = new HashMap<LineThickness, Integer>() {
            {
                put(LineThickness.Thin, 4096);
                put(LineThickness.Medium, 6144);
                put(LineThickness.Thick, 14336);
                put(LineThickness.DoubleThin, 9216);
                put(LineThickness.DoubleMedium, 26112);
                put(LineThickness.DoubleThick, 59136);
            }
        };

        if (length <= 0) {
            return;
        }
        // Zero and negative lengths have already returned, so len is 1..1024; 1500 becomes 1024,
        // whose count bytes are 0x00, 0x04.
        Integer len = length <= 1024 ? length : 1024;

        commands.add((byte) 0x1B);
        commands.add((byte) 0x2A);
        commands.add((byte) 0x21);
        commands.add(len.byteValue());
        commands.add((byte) (len >> 8));
        while (len-- > 0) {
            Integer value = dictionary.get(mode);
            commands.add((byte) (value >> 16));
            commands.add((byte) (value >> 8));
            commands.add((byte) (int) value);
        }
    }

    static void writeBitImageLegacy(List<Byte> commands, LineThickness mode, Integer length) {
        Map<LineThickness, Integer> dictionary = new HashMap<LineThickness, Integer>() {
            {
                put(LineThickness.Thin, 4096);
                put(LineThickness.Medium, 6144);
                put(LineThickness.Thick, 14336);
                put(LineThickness.DoubleThin, 9216);
                put(LineThickness.DoubleMedium, 26112);
                put(LineThickness.DoubleThick, 59136);
            }
        };

        if (length <= 0) {
            return;
        }
        Integer len = length <= 1024 ? length : 1024;

        commands.add((byte) 0x1B);
        // Same layout as writeBitImage, but the header has no 0x2A 0x21 pair after the first byte.
        commands.add((byte) 0x58);
        commands.add(len.byteValue());
        commands.add((byte) (len >> 8));
        while (len-- > 0) {
            Integer value = dictionary.get(mode);
            commands.add((byte) (value >> 16));
            commands.add((byte) (value >> 8));
            commands.add((byte) (int) value);
        }
    }

    public enum LineThickness {
        Thin, Medium, Thick, DoubleThin, DoubleMedium, DoubleThick
    }

}
