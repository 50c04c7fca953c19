/*
 * Builds a sound-settings command from the sound area, sound number and volume choices and appends
 * it to a list the caller supplies; it appends nothing when the printer profile reports no cutter.
 * Any value that is set goes through its table and WidthTable.lookupWidth, and a Default argument
 * leaves its field at 0. A region code is then derived from which values are set, and four fields
 * are emitted through ByteLookupTable.
 */
package escpos;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrintSettingsCommands {

    /**
     * Takes the same arguments as writeSoundSettings but appends nothing, whatever it is given.
     */
    static void writeSoundSettingsEmpty(List<Byte> commands, PrinterProfile printerProfile, SoundArea soundArea, SoundNumber soundNumber, VolumeLevel volumeLevel) {
        // Ignore.
    }

    /**
     * Writes nothing unless the profile reports a cutter. Otherwise it always writes the 0xFD,
     * region, sound number and volume fields in that order, even when every argument is Default.
     */
    static void writeSoundSettings(List<Byte> commands, PrinterProfile printerProfile, SoundArea soundArea, SoundNumber soundNumber, VolumeLevel volumeLevel) {
        // printerProfile must be non-null, since it is dereferenced before anything else.
        if (!printerProfile.getCutter()) {
            return;
        }
        Map<SoundNumber, Byte> soundNumberDictionary =
                new HashMap<SoundNumber, Byte>() {
                    {
                        put(SoundNumber.Number0, (byte) 0x00);
                        put(SoundNumber.Number1, (byte) 0x01);
                        put(SoundNumber.Number2, (byte) 0x02);
                        put(SoundNumber.Number3, (byte) 0x03);
                        put(SoundNumber.Number4, (byte) 0x04);
                        put(SoundNumber.Number5, (byte) 0x05);
                        put(SoundNumber.Number6, (byte) 0x06);
                        put(SoundNumber.Number7, (byte) 0x07);
                    };
                };

        Map<VolumeLevel, Byte> volumeLevelDictionary =
                new HashMap<VolumeLevel, Byte>() {
                    {
                        put(VolumeLevel.VolumeOff, (byte) 0x00);
                        put(VolumeLevel.VolumeMin, (byte) 0x01);
                        // VolumeOff, VolumeMin and VolumeMax share their bytes with Volume0,
                        // Volume1 and Volume15, so each of those pairs gives identical output.
                        put(VolumeLevel.VolumeMax, (byte) 0x0F);
                        put(VolumeLevel.Volume0, (byte) 0x00);
                        put(VolumeLevel.Volume1, (byte) 0x01);
                        put(VolumeLevel.Volume2, (byte) 0x02);
                        put(VolumeLevel.Volume3, (byte) 0x03);
                        put(VolumeLevel.Volume4, (byte) 0x04);
                        put(VolumeLevel.Volume5, (byte) 0x05);
                        put(VolumeLevel.Volume6, (byte) 0x06);
                        put(VolumeLevel.Volume7, (byte) 0x07);
                        put(VolumeLevel.Volume8, (byte) 0x08);
                        put(VolumeLevel.Volume9, (byte) 0x09);
                        put(VolumeLevel.Volume10, (byte) 0x0A);
                        put(VolumeLevel.Volume11, (byte) 0x0B);
                        put(VolumeLevel.Volume12, (byte) 0x0C);
                        put(VolumeLevel.Volume13, (byte) 0x0D);
                        put(VolumeLevel.Volume14, (byte) 0x0E);
                        put(VolumeLevel.Volume15, (byte) 0x0F);
                    };
                };
        // The number is only sent when both sound area and number are non-Default. These guards
        // also keep Default, which has no table entry, out of the lookups below.
        boolean setArea = soundArea != SoundArea.Default && soundNumber != SoundNumber.Default;
        boolean setVolume = volumeLevel != VolumeLevel.Default;

        // A field left unset keeps 0, and that 0 is still passed to ByteLookupTable.lookupInt and
        // written.
        int soundNumberCode = 0;
        int volumeValue = 0;
        if (setArea) {
            int soundNumberValue = soundNumberDictionary.get(soundNumber);
            // Table values are at most 0x0F, so the (byte) casts here and below leave them
            // unchanged.
            soundNumberCode = WidthTable.lookupWidth((byte) soundNumberValue);
        }

        if (setVolume) {
            volumeValue = WidthTable.lookupWidth((byte) volumeLevelDictionary.get(volumeLevel));
        }

        int printRegion;
        // Region code by case: with area and volume both set it is 15 for Area1 or 16 for Area2;
        // with area only it is 1 or 3; with volume only it is 7; with neither it is 31. For
        // example, Area2, Number3 and Volume5 give region 16, with lookupWidth(3) and
        // lookupWidth(5) as the two codes.
        if (setArea) {
            if (setVolume) {
                printRegion = (soundArea == SoundArea.Area1) ? 15 : 16;
            } else {
                printRegion = soundArea == SoundArea.Area1 ? 1 : 3;
            }
        } else {
            printRegion = setVolume ? 7 : 31;
        }
        for (byte b : ByteLookupTable.lookupInt(0xFD)) {
            commands.add(b);
        }

        for (byte b : ByteLookupTable.lookupByte((byte) printRegion)) {
            commands.add(b);
        }

        for (byte b : ByteLookupTable.lookupInt(soundNumberCode)) {
            commands.add(b);
        }

        for (byte b : ByteLookupTable.lookupInt(volumeValue)) {
            commands.add(b);
        }
    }

    public enum SoundArea {
        Default,
        Area1, Area2
    }

    /**
     * A new SoundNumber or VolumeLevel constant needs a matching table entry; otherwise its lookup
     * returns null, and unboxing that null throws NullPointerException.
     */
    public enum SoundNumber {
        Default,
        Number0, Number1, Number2, Number3,
        Number4, Number5, Number6, Number7
    }

    public enum VolumeLevel {
        Default,
        VolumeOff, VolumeMin, VolumeMax,
        Volume0, Volume1, Volume2, Volume3,
        Volume4, Volume5, Volume6, Volume7,
        Volume8, Volume9, Volume10, Volume11,
        Volume12, Volume13, Volume14, Volume15
    }

}
