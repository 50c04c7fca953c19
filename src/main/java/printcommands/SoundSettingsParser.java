/*
 * Maps a sound element's storage area, sound number and volume attributes to enum values and
 * passes all three to processor.printer.addSound. It then consumes the element through its end
 * tag. Each attribute is looked up independently in its own table. A missing or unrecognised value
 * falls back to that enum's Default constant rather than to a table entry, so every call sends
 * three non-null values.
 */
package printcommands;

import java.util.HashMap;
import java.util.Map;

import escpos.PrintSettingsCommands;

import org.xmlpull.v1.XmlPullParser;

public class SoundSettingsParser {
    public static void parseSoundSettings(CommandProcessor processor, XmlPullParser parser) {
        // エリア
        Map<String, PrintSettingsCommands.SoundArea> areas = new HashMap<String, PrintSettingsCommands.SoundArea>() {{
            put("1", PrintSettingsCommands.SoundArea.Area1);
            put("2", PrintSettingsCommands.SoundArea.Area2);
        }};
        // Only "1" and "2" are recognised. Anything else, including "0", "3" or an absent
        // attribute, keeps Default.
        PrintSettingsCommands.SoundArea area = PrintSettingsCommands.SoundArea.Default;
        PrintSettingsCommands.SoundArea areaValue = areas.get(parser.getAttributeValue(null, "sound_storage_area"));
        if (areaValue != null) {
            area = areaValue;
        }

        // サウンド番号
        Map<String, PrintSettingsCommands.SoundNumber> numbers = new HashMap<String, PrintSettingsCommands.SoundNumber>() {{
            put("0", PrintSettingsCommands.SoundNumber.Number0);
            put("1", PrintSettingsCommands.SoundNumber.Number1);
            put("2", PrintSettingsCommands.SoundNumber.Number2);
            put("3", PrintSettingsCommands.SoundNumber.Number3);
            put("4", PrintSettingsCommands.SoundNumber.Number4);
            put("5", PrintSettingsCommands.SoundNumber.Number5);
            put("6", PrintSettingsCommands.SoundNumber.Number6);
            put("7", PrintSettingsCommands.SoundNumber.Number7);
        }};
        // Valid numbers are the strings "0" to "7". Keys must match exactly, so sound_number="8"
        // or " 3" with a leading space keeps Default.
        PrintSettingsCommands.SoundNumber number = PrintSettingsCommands.SoundNumber.Default;
        PrintSettingsCommands.SoundNumber numberValue = numbers.get(parser.getAttributeValue(null, "sound_number"));
        if (numberValue != null) {
            number = numberValue;
        }

        // 音量
        Map<String, PrintSettingsCommands.VolumeLevel> volumes = new HashMap<String, PrintSettingsCommands.VolumeLevel>() {{
            put("volume_off", PrintSettingsCommands.VolumeLevel.VolumeOff);
            put("volume_min", PrintSettingsCommands.VolumeLevel.VolumeMin);
            put("volume_max", PrintSettingsCommands.VolumeLevel.VolumeMax);
            put("volume0", PrintSettingsCommands.VolumeLevel.Volume0);
            put("volume1", PrintSettingsCommands.VolumeLevel.Volume1);
            put("volume2", PrintSettingsCommands.VolumeLevel.Volume2);
            put("volume3", PrintSettingsCommands.VolumeLevel.Volume3);
            put("volume4", PrintSettingsCommands.VolumeLevel.Volume4);
            put("volume5", PrintSettingsCommands.VolumeLevel.Volume5);
            put("volume6", PrintSettingsCommands.VolumeLevel.Volume6);
            put("volume7", PrintSettingsCommands.VolumeLevel.Volume7);
            put("volume8", PrintSettingsCommands.VolumeLevel.Volume8);
            put("volume9", PrintSettingsCommands.VolumeLevel.Volume9);
            put("volume10", PrintSettingsCommands.VolumeLevel.Volume10);
            put("volume11", PrintSettingsCommands.VolumeLevel.Volume11);
            put("volume12", PrintSettingsCommands.VolumeLevel.Volume12);
            put("volume13", PrintSettingsCommands.VolumeLevel.Volume13);
            put("volume14", PrintSettingsCommands.VolumeLevel.Volume14);
            put("volume15", PrintSettingsCommands.VolumeLevel.Volume15);
        }};
        // Keys are case-sensitive: volume="Volume3" or "volume16" both leave Default. "volume0"
        // and "volume_off" are separate entries with separate constants.
        PrintSettingsCommands.VolumeLevel volume = PrintSettingsCommands.VolumeLevel.Default;
        PrintSettingsCommands.VolumeLevel volumeValue = volumes.get(parser.getAttributeValue(null, "volume"));
        if (volumeValue != null) {
            volume = volumeValue;
        }

        // addSound is called even when none of the three attributes is present.
        processor.printer.addSound(area, number, volume);

        // Consumes any child content and the end tag, so the caller continues after this element.
        XmlTextReader.skipElement(parser);
    }
}
