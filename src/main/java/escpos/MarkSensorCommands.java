/*
 * Translates a MarkType choice into mark-sensor command bytes and appends them to a list the
 * caller supplies. writeMarkSensor sends one four-byte command whose last byte comes from a table.
 * writeMarkSensorAlt chooses between a black-mark command and a gap command, and for Normal sends
 * both.
 */
package escpos;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarkSensorCommands {

    static void writeMarkSensor(List<Byte> commands, MarkType mode, SensorSide position) {
        Map<MarkType, Byte> dictionary = new HashMap<MarkType, Byte>() {
            {
                put(MarkType.Normal, (byte) 0x00);
                put(MarkType.BlackMark, (byte) 0x01);
                put(MarkType.BlackMarkAndDetectAtPowerOn, (byte) 0x02);
                // Gap and GapAndDetectAtPowerOn map to 0x00, the same byte as Normal, so this
                // variant writes identical bytes for those three modes.
                put(MarkType.Gap, (byte) 0x00);
                put(MarkType.GapAndDetectAtPowerOn, (byte) 0x00);
            }
        };

        commands.add((byte) 0x1B);
        commands.add((byte) 0x1E);
        commands.add((byte) 0x6D);
        commands.add(dictionary.get(mode));
    }

    static void writeMarkSensorAlt(List<Byte> commands, MarkType mode, SensorSide position) {
        // The two three-byte prefixes are fixed-size lists from Arrays.asList; they are only read
        // by addAll, never changed.
        List<Byte> blackMarkCommands = Arrays.asList(
                (byte) 0x1B, (byte) 0x1E, (byte) 0x7A);
        List<Byte> gapCommands = Arrays.asList((byte) 0x1B, (byte) 0x1E, (byte) 0x78);

        // A null mode throws NullPointerException at the switch.
        switch (mode) {
            // Normal writes both commands, each ending in 0x00, eight bytes in total; every other
            // mode writes one prefix and a single byte, four bytes.
            case Normal:
                commands.addAll(blackMarkCommands);
                commands.add((byte) 0x00);
                commands.addAll(gapCommands);
                commands.add((byte) 0x00);
                break;

            case BlackMark:
                commands.addAll(blackMarkCommands);
                commands.add((byte) 0x01);
                break;

            case BlackMarkAndDetectAtPowerOn:
                commands.addAll(blackMarkCommands);
                commands.add((byte) 0x02);
                break;

            case Gap:
                commands.addAll(gapCommands);
                commands.add((byte) 0x01);
                break;

            case GapAndDetectAtPowerOn:
                commands.addAll(gapCommands);
                commands.add((byte) 0x02);
                break;
        }
    }

    public enum MarkType {
        Normal, BlackMark, BlackMarkAndDetectAtPowerOn, Gap, GapAndDetectAtPowerOn
    }

    public enum SensorSide {
        FrontSide, HoleOrGap, BackSide
    }

}
