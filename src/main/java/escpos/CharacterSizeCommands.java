/*
 * Appends fixed printer command sequences to a caller's byte list, with the CharacterSize enum
 * choosing a parameter byte or a pair of multiplier bytes. Each writer clamps its number to 1..255
 * before adding it, so out-of-range input is pulled to the nearest bound and not rejected.
 */
package escpos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CharacterSizeCommands {
    public enum CharacterSize {
        Normal, DoubleWidth, DoubleHeight, DoubleWidthDoubleHeight
    }

    /**
     * characterSize is not read here. The clamped width is reduced by one, so 1 sends 0x00 and 255
     * sends 0xFE, and a 0x0A byte ends the sequence.
     */
    static void writeTabStop(List<Byte> buf, CharacterSize characterSize, Integer width) {
        width = width < 1 ? 1 : width;
        width = width > 255 ? 255 : width;

        width--;

        buf.add((byte) 0x1B);
        buf.add((byte) 0x66);
        buf.add(width.byteValue());
        buf.add((byte) 0x0A);
    }

    static void writeLogo(List<Byte> buf, CharacterSize characterSize, Integer code) {
        Map<CharacterSize, Byte> map = new HashMap<CharacterSize, Byte>() {{
            put(CharacterSize.Normal, (byte) 0x30);
            put(CharacterSize.DoubleWidth, (byte) 0x31);
            put(CharacterSize.DoubleHeight, (byte) 0x32);
            put(CharacterSize.DoubleWidthDoubleHeight, (byte) 0x33);
        }};

        code = code < 1 ? 1 : code;
        code = code > 255 ? 255 : code;

        buf.add((byte) 0x1B);
        buf.add((byte) 0x1C);
        buf.add((byte) 0x70);
        // Values 128..255 still go out whole, because byteValue keeps the low eight bits: 200 is
        // stored as -56 but sent as 0xC8.
        buf.add(code.byteValue());
        buf.add(map.get(characterSize));
    }

    static void writeStoredGraphics(List<Byte> buf, CharacterSize characterSize, Integer keyCode) {
        // The width multiplier is 2 for both double-width sizes and 1 otherwise. The height map
        // below does the same for the double-height sizes.
        Map<CharacterSize, Byte> multWidth = new HashMap<CharacterSize, Byte>() {
            {
                put(CharacterSize.Normal, (byte) 1);
                put(CharacterSize.DoubleWidth, (byte) 2);
                put(CharacterSize.DoubleHeight, (byte) 1);
                put(CharacterSize.DoubleWidthDoubleHeight, (byte) 2);
            }
        };

        Map<CharacterSize, Byte> multHeight = new HashMap<CharacterSize, Byte>() {
            {
                put(CharacterSize.Normal, (byte) 1);
                put(CharacterSize.DoubleWidth, (byte) 1);
                put(CharacterSize.DoubleHeight, (byte) 2);
                put(CharacterSize.DoubleWidthDoubleHeight, (byte) 2);
            }
        };

        keyCode = keyCode < 1 ? 1 : keyCode;
        keyCode = keyCode > 255 ? 255 : keyCode;

        int nL, nH;
        // Codes up to 99 become two decimal digit characters, so 42 gives 0x34 and 0x32. Higher
        // codes are offset by 100 and split in base 95 starting at 0x20, so 255 becomes 155 and
        // then 0x21 and 0x5C.
        if (keyCode <= 99) {
            nL = keyCode / 10 + 48;
            nH = keyCode % 10 + 48;
        } else {
            nL = (keyCode - 100) / 95 + 0x20;
            nH = (keyCode - 100) % 95 + 0x20;
        }

        buf.add((byte) 0x1B);
        buf.add((byte) 0x1D);
        buf.add((byte) 0x38);
        buf.add((byte) 0x4C);
        buf.add((byte) 0x06);
        buf.add((byte) 0x00);
        buf.add((byte) 0x00);
        buf.add((byte) 0x00);
        buf.add((byte) 0x30);
        buf.add((byte) 0x45);
        buf.add((byte) nL);
        buf.add((byte) nH);
        buf.add(multWidth.get(characterSize));
        buf.add(multHeight.get(characterSize));
    }
}
