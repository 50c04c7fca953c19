/*
 * Turns a text element into optional codepage and international commands followed by the element's
 * text. Both attributes are read and sent while the parser is on the start tag. After that, either
 * nextTag closes an empty tag or readText consumes the content. The order codepage, international,
 * text is fixed, so the settings reach the printer before the characters they affect.
 */
package app.printer.xml;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import escpos.CommandBuilder;

class TextParser {

    /**
     * Handles the text tag. codepage and international are each sent only when recognized; missing
     * or unknown values send no command.
     */
    public static void parseText(XmlPullParser xmlPullParser, CommandBuilder commandBuilder) throws IOException, XmlPullParserException {
        // Both maps are rebuilt on each call and matched case-sensitively. shift_jis, gb2312, big5
        // and korea map to constants named by script rather than by the attribute value.
        Map<String, CommandBuilder.Codepage> codepageMap = new HashMap<String, CommandBuilder.Codepage> () {{
            put("cp437", CommandBuilder.Codepage.CP437);
            put("katakana", CommandBuilder.Codepage.Katakana);
            put("cp850", CommandBuilder.Codepage.CP850);
            put("cp852", CommandBuilder.Codepage.CP852);
            put("cp858", CommandBuilder.Codepage.CP858);
            put("cp860", CommandBuilder.Codepage.CP860);
            put("cp863", CommandBuilder.Codepage.CP863);
            put("cp865", CommandBuilder.Codepage.CP865);
            put("cp866", CommandBuilder.Codepage.CP866);
            put("cp1252", CommandBuilder.Codepage.CP1252);
            put("shift_jis", CommandBuilder.Codepage.Japanese);
            put("gb2312", CommandBuilder.Codepage.SimplifiedChinese);
            put("big5", CommandBuilder.Codepage.TraditionalChinese);
            put("korea", CommandBuilder.Codepage.Hangul);
        }};
        // Holds fourteen region keys; any other value, such as "brazil", matches nothing.
        Map<String, CommandBuilder.International> internationalMap = new HashMap<String, CommandBuilder.International> () {{
            put("usa", CommandBuilder.International.USA);
            put("france", CommandBuilder.International.France);
            put("germany", CommandBuilder.International.Germany);
            put("uk", CommandBuilder.International.UK);
            put("denmark", CommandBuilder.International.Denmark);
            put("sweden", CommandBuilder.International.Sweden);
            put("italy", CommandBuilder.International.Italy);
            put("spain", CommandBuilder.International.Spain);
            put("japan", CommandBuilder.International.Japan);
            put("norway", CommandBuilder.International.Norway);
            put("denmark2", CommandBuilder.International.Denmark2);
            put("spain2", CommandBuilder.International.Spain2);
            put("latin_america", CommandBuilder.International.LatinAmerica);
            // "korea" also appears in the codepage map; the two attributes are looked up
            // separately, so they do not clash.
            put("korea", CommandBuilder.International.Korea);
        }};

        // get(null) returns null, so a missing attribute sends nothing. For example,
        // codepage="CP437" in capitals is not a key and sends no codepage command.
        String codepageStr = xmlPullParser.getAttributeValue(null, "codepage");
        CommandBuilder.Codepage codepage = codepageMap.get(codepageStr);
        if (codepage != null) {
            commandBuilder.codepage(codepage);
        }

        // Independent of the codepage result: codepage="bogus" with international="uk" still sends
        // international(UK).
        String internationalStr = xmlPullParser.getAttributeValue(null, "international");
        CommandBuilder.International international = internationalMap.get(internationalStr);
        if (international != null) {
            commandBuilder.international(international);
        }

        // Settings are emitted before the text so they apply to it; an empty tag stops after them.
        if (xmlPullParser.isEmptyElementTag()) {
            xmlPullParser.nextTag();
            return;
        }

        // Only the first text chunk inside the element is sent.
        commandBuilder.text(XmlReadUtils.readText(xmlPullParser));
    }
}
