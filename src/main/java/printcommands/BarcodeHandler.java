/*
 * Reads a barcode element's symbology, width, height and hri attributes, replacing any missing or
 * unrecognised value with a default, and passes them with the element's text bytes to the
 * printer's addBarcode. A self-closing element is skipped and adds nothing.
 */
package printcommands;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import escpos.Barcode;

class BarcodeHandler
{

    public static void parse(CommandProcessor processor, XmlPullParser parser)
        throws XmlPullParserException
    {
        // <barcode symbology="Code128" width="width3" height="162" hri="true">101102</barcode>

        if (parser.isEmptyElementTag())
        {
            // isEmptyElementTag is only valid on a start tag, where the caller leaves the parser;
            // an element such as <barcode/> has no data to print.
            XmlTextReader.skipElement(parser);
            return;
        }

        // Keys are case-sensitive, so symbology="code128" is unlisted and falls back to UPCE.
        Map<String, Barcode.Symbology> symbologies =  new HashMap<String, Barcode.Symbology>(){{
            put("", Barcode.Symbology.UPCE);
            put("UPCA", Barcode.Symbology.UPCA);
            put("JAN8", Barcode.Symbology.JAN8);
            put("JAN13", Barcode.Symbology.JAN13);
            put("Code39", Barcode.Symbology.Code39);
            put("ITF", Barcode.Symbology.ITF);
            put("Code128", Barcode.Symbology.Code128);
            put("Code93", Barcode.Symbology.Code93);
            put("NW7", Barcode.Symbology.NW7);
        }};

        // "width3" is not a key, yet width="width3" still yields Width3 through the fallback to
        // the empty-string entry.
        Map<String, Barcode.BarcodeWidth> widths =  new HashMap<String, Barcode.BarcodeWidth>(){{
            put("width2", Barcode.BarcodeWidth.Width2);
            put("", Barcode.BarcodeWidth.Width3);
            put("width4", Barcode.BarcodeWidth.Width4);
            put("width_mode1", Barcode.BarcodeWidth.WidthMode1);
            put("width_mode2", Barcode.BarcodeWidth.WidthMode2);
            put("width_mode3", Barcode.BarcodeWidth.WidthMode3);
            put("width_mode4", Barcode.BarcodeWidth.WidthMode4);
            put("width_mode5", Barcode.BarcodeWidth.WidthMode5);
            put("width_mode6", Barcode.BarcodeWidth.WidthMode6);
            put("width_mode7", Barcode.BarcodeWidth.WidthMode7);
            put("width_mode8", Barcode.BarcodeWidth.WidthMode8);
            put("width_mode9", Barcode.BarcodeWidth.WidthMode9);
        }};

        // Only the exact value "false" turns the human-readable text off; a missing hri, "true" or
        // "FALSE" all give true.
        Map<String, Boolean> hriValues =  new HashMap<String, Boolean>(){{
            put("", true);
            put("false", false);
        }};

        Barcode.Symbology defaultType = symbologies.get("");
        Barcode.Symbology symbology = symbologies.get(parser.getAttributeValue(null,
                "symbology"));
        if (symbology == null)
        {
            symbology = defaultType;
        }

        Barcode.BarcodeWidth defaultWidth = widths.get("");
        Barcode.BarcodeWidth width = widths.get(parser.getAttributeValue(null,
            "width"));
        if (width == null)
        {
            width = defaultWidth;
        }

        // Defaults to 162 when height is missing or not a whole number; a parsed value is passed
        // on as is, so height="80" gives 80.
        int height = 162;
        try
        {
            String heightString = parser.getAttributeValue(null,
                "height");
            if (heightString != null)
            {
                height = Integer.parseInt(heightString);
            }
        }
        catch (NumberFormatException e)
        {
        }

        Boolean defaultHri = hriValues.get("");
        Boolean hri = hriValues.get(parser.getAttributeValue(null,
            "hri"));
        if (hri == null)
        {
            hri = defaultHri;
        }

        // The text is read only after every attribute, since reading it moves the parser off the
        // start tag.
        List<Byte> data = XmlTextReader.readShiftJisBytes(parser);

        processor.printer.addBarcode(symbology, width, height, hri, data);
    }
}
