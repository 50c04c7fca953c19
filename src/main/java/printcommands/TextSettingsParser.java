/*
 * Applies a text element's formatting attributes to processor.printer and then prints its text.
 * Each attribute is optional: a missing or unrecognised value makes no printer call, so settings
 * from earlier elements stay as they were. The text encoding comes from this element's codepage
 * when it names one of six multibyte pages, otherwise from the code page remembered on processor
 * by an earlier element, otherwise Shift_JIS. The remembered value is updated only in the first
 * case. The text is read last, which also consumes the end tag.
 */
package printcommands;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import escpos.CodePageCommands;
import escpos.FontOptions;
import escpos.TextEncodings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class TextSettingsParser {
    public static void parseTextSettings(CommandProcessor processor, XmlPullParser parser) throws IOException, XmlPullParserException {
        // コードページ
        Map<String, CodePageCommands.CodePage> codePages = new HashMap<String, CodePageCommands.CodePage>() {{
            put("cp437", CodePageCommands.CodePage.CP437);
            put("cp737", CodePageCommands.CodePage.CP737);
            put("cp772", CodePageCommands.CodePage.CP772);
            put("cp774", CodePageCommands.CodePage.CP774);
            put("cp851", CodePageCommands.CodePage.CP851);
            put("cp852", CodePageCommands.CodePage.CP852);
            put("cp855", CodePageCommands.CodePage.CP855);
            put("cp857", CodePageCommands.CodePage.CP857);
            put("cp858", CodePageCommands.CodePage.CP858);
            put("cp860", CodePageCommands.CodePage.CP860);
            put("cp861", CodePageCommands.CodePage.CP861);
            put("cp862", CodePageCommands.CodePage.CP862);
            put("cp863", CodePageCommands.CodePage.CP863);
            put("cp864", CodePageCommands.CodePage.CP864);
            put("cp865", CodePageCommands.CodePage.CP865);
            put("cp866", CodePageCommands.CodePage.CP866);
            put("cp869", CodePageCommands.CodePage.CP869);
            put("cp874", CodePageCommands.CodePage.CP874);
            put("cp928", CodePageCommands.CodePage.CP928);
            put("cp932", CodePageCommands.CodePage.CP932);
            put("cp998", CodePageCommands.CodePage.CP998);
            put("cp999", CodePageCommands.CodePage.CP999);
            put("cp1001", CodePageCommands.CodePage.CP1001);
            put("cp1250", CodePageCommands.CodePage.CP1250);
            put("cp1251", CodePageCommands.CodePage.CP1251);
            put("cp1252", CodePageCommands.CodePage.CP1252);
            put("cp2001", CodePageCommands.CodePage.CP2001);
            put("cp3001", CodePageCommands.CodePage.CP3001);
            put("cp3002", CodePageCommands.CodePage.CP3002);
            put("cp3011", CodePageCommands.CodePage.CP3011);
            put("cp3012", CodePageCommands.CodePage.CP3012);
            put("cp3021", CodePageCommands.CodePage.CP3021);
            put("cp3041", CodePageCommands.CodePage.CP3041);
            put("cp3840", CodePageCommands.CodePage.CP3840);
            put("cp3841", CodePageCommands.CodePage.CP3841);
            put("cp3843", CodePageCommands.CodePage.CP3843);
            put("cp3844", CodePageCommands.CodePage.CP3844);
            put("cp3845", CodePageCommands.CodePage.CP3845);
            put("cp3846", CodePageCommands.CodePage.CP3846);
            put("cp3847", CodePageCommands.CodePage.CP3847);
            put("cp3848", CodePageCommands.CodePage.CP3848);
            put("utf8", CodePageCommands.CodePage.UTF8);
            put("blank", CodePageCommands.CodePage.Blank);
            put("shift_jis", CodePageCommands.CodePage.SHIFT_JIS);
            put("gb18030", CodePageCommands.CodePage.GB18030);
            put("gb2312", CodePageCommands.CodePage.GB2312);
            put("big5", CodePageCommands.CodePage.BIG5);
            put("korea", CodePageCommands.CodePage.KOREA);
        }};
        // Matched exactly, so codepage="CP437" or "437" matches nothing and sends no code page
        // command. The value is kept for the encoding choice further down.
        CodePageCommands.CodePage codePage = codePages.get(parser.getAttributeValue(null, "codepage"));
        if (codePage != null) {
            processor.printer.setCodePage(codePage);
        }

        // 国別文字セット
        Map<String, CodePageCommands.Country> countries = new HashMap<String, CodePageCommands.Country>() {{
            put("usa", CodePageCommands.Country.USA);
            put("france", CodePageCommands.Country.France);
            put("germany", CodePageCommands.Country.Germany);
            put("uk", CodePageCommands.Country.UK);
            put("denmark", CodePageCommands.Country.Denmark);
            put("sweden", CodePageCommands.Country.Sweden);
            put("italy", CodePageCommands.Country.Italy);
            put("spain", CodePageCommands.Country.Spain);
            put("japan", CodePageCommands.Country.Japan);
            put("norway", CodePageCommands.Country.Norway);
            put("denmark2", CodePageCommands.Country.Denmark2);
            put("spain2", CodePageCommands.Country.Spain2);
            put("latin_america", CodePageCommands.Country.LatinAmerica);
            put("korea", CodePageCommands.Country.Korea);
            put("ireland", CodePageCommands.Country.Ireland);
            put("legal", CodePageCommands.Country.Legal);
        }};
        // The "korea" key here is separate from the codepage table's "korea"; the two attributes
        // are read independently.
        CodePageCommands.Country country = countries.get(parser.getAttributeValue(null, "international"));
        if (country != null) {
            processor.printer.setInternationalCharset(country);
        }

        // 文字間隔
        String characterSpace = parser.getAttributeValue(null, "characterspace");
        // characterspace and linespace are sent as parsed integers with no range check. Unparsable
        // text sends nothing.
        if (characterSpace != null) {
            try {
                processor.printer.setCharacterSpace(Integer.parseInt(characterSpace));
            } catch (NumberFormatException ex) {
                // 数値変換できない場合は指定無し
            }
        }

        // 強調
        Map<String, Boolean> falseTrues = new HashMap<String, Boolean>() {{
            put("true", true);
            put("false", false);
        }};
        // Only the exact strings "true" and "false" count; "TRUE" or "1" are ignored. The same
        // table serves invert and underline.
        Boolean emphasis = falseTrues.get(parser.getAttributeValue(null, "emphasis"));
        if (emphasis != null) {
            processor.printer.setEmphasis(emphasis);
        }

        // 反転
        Boolean invert = falseTrues.get(parser.getAttributeValue(null, "invert"));
        if (invert != null) {
            processor.printer.setInvert(invert);
        }

        // 行間隔
        String lineSpace = parser.getAttributeValue(null, "linespace");
        if (lineSpace != null) {
            try {
                processor.printer.setLineSpace(Integer.parseInt(lineSpace));
            } catch (NumberFormatException ex) {
                // 数値変換できない場合は指定無し
            }
        }

        // 拡大率
        String widthSpecified = parser.getAttributeValue(null, "width");
        String heightSpecified = parser.getAttributeValue(null, "height");
        // Both factors start at 1. Integer.parseInt(null) throws NumberFormatException, so an
        // absent attribute and an unparsable one both leave 1.
        Integer w = 1;
        Integer h = 1;
        try {
            w = Integer.parseInt(widthSpecified);
        } catch (NumberFormatException ex) {
            // 数値変換できない場合は拡大しない
        }
        try {
            h = Integer.parseInt(heightSpecified);
        } catch (NumberFormatException ex) {
            // 数値変換できない場合は拡大しない
        }
        // Which setter runs depends on which attributes are present, not on whether they parsed.
        // width="abc" height="2" calls setTextSize(1, 2), while width="3" alone calls
        // setTextWidth(3) and leaves the height untouched.
        if (widthSpecified != null && heightSpecified != null) {
            // 両指定
            processor.printer.setTextSize(w, h);
        } else if (widthSpecified != null) {
            // 幅だけ指定
            processor.printer.setTextWidth(w);
        } else if (heightSpecified != null) {
            // 高さだけ指定
            processor.printer.setTextHeight(h);
        }

        // フォント
        Map<String, FontOptions.FontFace> fonts = new HashMap<String, FontOptions.FontFace>() {{
            put("font_a", FontOptions.FontFace.FontA);
            put("font_b", FontOptions.FontFace.FontB);
        }};
        // Only font_a and font_b are recognised.
        FontOptions.FontFace font = fonts.get(parser.getAttributeValue(null, "font"));
        if (font != null) {
            processor.printer.setFont(font);
        }

        // 下線
        Boolean underline = falseTrues.get(parser.getAttributeValue(null, "underline"));
        if (underline != null) {
            processor.printer.setUnderline(underline);
        }

        // テキスト
        Map<CodePageCommands.CodePage, TextEncodings.TextEncoding> codePageEncodings = new HashMap<CodePageCommands.CodePage, TextEncodings.TextEncoding>() {{
            put(CodePageCommands.CodePage.UTF8, TextEncodings.TextEncoding.UTF8);
            put(CodePageCommands.CodePage.SHIFT_JIS, TextEncodings.TextEncoding.ShiftJIS);
            put(CodePageCommands.CodePage.GB18030, TextEncodings.TextEncoding.GB18030);
            put(CodePageCommands.CodePage.GB2312, TextEncodings.TextEncoding.GB2320);
            put(CodePageCommands.CodePage.BIG5, TextEncodings.TextEncoding.Big5);
            put(CodePageCommands.CodePage.KOREA, TextEncodings.TextEncoding.EUC_KR);
        }};
        // Only the six multibyte code pages have an encoding. For example, codepage="cp437" yields
        // null here and takes the fallback path.
        TextEncodings.TextEncoding encoding = codePage != null ? codePageEncodings.get(codePage) : null;
        if (encoding == null) {
            // codepage要素なしの場合や対応していないコードページなので直近の印字指示で使われたコードページを使う
            CodePageCommands.CodePage lastCodePage = codePages.get(processor.getLastCodePage());
            if (lastCodePage != null) {
                encoding = codePageEncodings.get(lastCodePage);
            }

            // それでも見つからない場合はShiftJISを使う
            if (encoding == null) {
                encoding = TextEncodings.TextEncoding.ShiftJIS;
            }
        } else {
            // 次のテキストのコードページ判定のために持っておく
            processor.setLastCodePage(parser.getAttributeValue(null, "codepage"));
        }
        // A self-closing element prints nothing. nextTag moves onto its end tag, leaving the same
        // position as readText would.
        if (parser.isEmptyElementTag()) {
            // Empty tag - skip
            parser.nextTag(); // advance to close tag
        } else {
            // readText returns only the first text chunk and consumes through the end tag.
            String text = XmlTextReader.readText(parser);
            // All the attribute-driven calls above are made before the text is added, and none of
            // them is undone afterwards.
            processor.printer.addText(text, encoding);
        }
    }
}
