/*
 * Reads the contrast attribute of a tone element and appends the matching contrast level to the
 * builder. It then skips the rest of the element.
 */
package app.printer.xml;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import escpos.CommandBuilder;

class ContrastParser {

    public static void parseContrast(XmlPullParser xmlPullParser, CommandBuilder commandBuilder) {
        Map<String, CommandBuilder.Contrast> contrastMap = new HashMap<String, CommandBuilder.Contrast> () {{
            put("minus3", CommandBuilder.Contrast.Minus3);
            put("minus2", CommandBuilder.Contrast.Minus2);
            put("minus1", CommandBuilder.Contrast.Minus1);
            put("default", CommandBuilder.Contrast.Default);
            put("plus1", CommandBuilder.Contrast.Plus1);
            put("plus2", CommandBuilder.Contrast.Plus2);
            put("plus3", CommandBuilder.Contrast.Plus3);
        }};

        String contrastStr = xmlPullParser.getAttributeValue(null, "contrast");
        CommandBuilder.Contrast contrast = CommandBuilder.Contrast.Default;
        // A missing attribute or one not written in lower case, such as "Plus1", leaves Default.
        // This is because containsKey is false for both null and unknown keys.
        if(contrastMap.containsKey(contrastStr)) {
            contrast = contrastMap.get(contrastStr);
        }
        commandBuilder.contrast(contrast);

        // Skipping to the end tag keeps the caller's loop aligned with the parent element.
        XmlReadUtils.skipElement(xmlPullParser);
    }
}
