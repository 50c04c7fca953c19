/*
 * Chooses a cut mode from a cutpaper element's type and feed attributes, sends it to the printer,
 * then skips the element.
 */
package printcommands;

import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import escpos.Cut;

class CutPaperHandler
{

    public static void parse(CommandProcessor processor, XmlPullParser parser)
    {
        // <cutpaper type="partial" feed="false"/>

        Map<String, Cut.CutMode> fullCutModes =  new HashMap<String, Cut.CutMode>(){{
            put("", Cut.CutMode.FullCutWithFeed);
            put("false",Cut.CutMode.FullCut);
        }};

        Map<String, Cut.CutMode> partialCutModes =  new HashMap<String, Cut.CutMode>(){{
            put("", Cut.CutMode.PartialCutWithFeed);
            put("false", Cut.CutMode.PartialCut);
        }};

        // Two-level lookup: type selects a table, where only "partial" selects partial cuts, then
        // feed selects within it, where only "false" drops the feed. type="partial" feed="false"
        // gives PartialCut; no attributes give FullCutWithFeed; feed="true" keeps the feed.
        Map<String, Map<String, Cut.CutMode>> cutTypes =  new HashMap<String, Map<String, Cut.CutMode>>(){{
            put("", fullCutModes);
            put("partial", partialCutModes);
        }};

        Map<String, Cut.CutMode> defaultCutType = cutTypes.get("");
        Map<String, Cut.CutMode> value = cutTypes.get(parser.getAttributeValue(null,
                "type"));
        if (value == null)
        {
            value = defaultCutType;
        }

        Cut.CutMode defaultCutMode = value.get("");
        Cut.CutMode mode = value.get(parser.getAttributeValue(null,
                "feed"));
        if (mode == null)
        {
            mode = defaultCutMode;
        }

        processor.printer.cutPaper(mode);

        // Runs after the attributes are read, since they are available only on the start tag.
        XmlTextReader.skipElement(parser);
    }

}
