/*
 * Appends one line break to the builder, chosen by the type attribute. It then skips the rest of
 * the element.
 */
package app.printer.xml;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import escpos.CommandBuilder;

class NewLineParser {

    public static void parseNewLine(XmlPullParser xmlPullParser, CommandBuilder commandBuilder) {
        Map<String, CommandBuilder.NewLineType> newLineTypeMap = new HashMap<String, CommandBuilder.NewLineType> () {{
            put("crlf", CommandBuilder.NewLineType.CR_LF);
            put("cr", CommandBuilder.NewLineType.CR);
            put("lf", CommandBuilder.NewLineType.LF);
        }};

        String newLineTypeStr = xmlPullParser.getAttributeValue(null, "type");
        // CR_LF is used when type is missing or not an exact lower-case key. For example "lf"
        // gives LF, but "LF" gives CR_LF.
        CommandBuilder.NewLineType newLineType = CommandBuilder.NewLineType.CR_LF;
        if(newLineTypeMap.containsKey(newLineTypeStr)) {
            newLineType = newLineTypeMap.get(newLineTypeStr);
        }
        commandBuilder.newLine(newLineType);

        XmlReadUtils.skipElement(xmlPullParser);
    }
}
