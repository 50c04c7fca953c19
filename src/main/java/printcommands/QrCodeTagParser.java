/*
 * Builds a QR code from an element: model, error-correction level and cell size come from
 * attributes. The element's text is encoded as Shift_JIS bytes, with backslash escapes turned into
 * raw bytes. All of it goes to processor.printer.addQrCode in one call.
 */
package printcommands;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import escpos.QrCodes;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class QrCodeTagParser {

    public static void parseQrCode(CommandProcessor processor, XmlPullParser parser) throws XmlPullParserException {
        // A self-closing tag queues nothing; only its end tag is consumed.
        if (parser.isEmptyElementTag()) {
            // Empty tag - skip
            XmlTextReader.skipElement(parser);
            return;
        }

        // モデル
        Map<String, QrCodes.QrModel> models = new HashMap<String, QrCodes.QrModel>() {{
            put("model1", QrCodes.QrModel.Model1);
            put("", QrCodes.QrModel.Model2);
        }};
        // Model2 is the default. Only model="model1" picks Model1.
        QrCodes.QrModel model = models.get("");
        QrCodes.QrModel modelValue = models.get(parser.getAttributeValue(null, "model"));
        if (modelValue != null) {
            model = modelValue;
        }

        // レベル
        Map<String, QrCodes.QrLevel> levels = new HashMap<String, QrCodes.QrLevel>() {{
            put("", QrCodes.QrLevel.LevelL);
            put("level_m", QrCodes.QrLevel.LevelM);
            put("level_q", QrCodes.QrLevel.LevelQ);
            put("level_h", QrCodes.QrLevel.LevelH);
        }};
        // LevelL unless level is exactly level_m, level_q or level_h.
        QrCodes.QrLevel level = levels.get("");
        QrCodes.QrLevel levelValue = levels.get(parser.getAttributeValue(null, "level"));
        if (levelValue != null) {
            level = levelValue;
        }

        // セルサイズ
        int cellSize = 3;
        // Cell size defaults to 3. A non-integer such as cell="big" keeps 3, and any integer is
        // used as given.
        String cellSizeAttr = parser.getAttributeValue(null, "cell");
        if (cellSizeAttr != null) {
            try {
                cellSize = Integer.parseInt(cellSizeAttr);
            } catch (NumberFormatException ex) {
                // 数値変換できない場合はデフォルト値
            }
        }

        // テキスト
        List<Byte> encodedBuffer = XmlTextReader.readShiftJisBytes(parser);

        // readShiftJisBytes has already consumed the end tag, so no skipElement call follows.
        processor.printer.addQrCode(model, level, cellSize, encodedBuffer);
    }

}
