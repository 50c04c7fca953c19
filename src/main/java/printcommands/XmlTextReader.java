/*
 * Helpers that read the rest of the parser's current element: skipping it, taking its first text
 * chunk, decoding that text as Base64, or turning it into printer bytes with backslash escapes.
 * Each reader starts just after a start tag and ends after the matching end tag. skipElement
 * consumes whatever remains, including nested elements. Parser and I/O errors are swallowed, so a
 * malformed document yields empty or partial results instead of an exception.
 */
package printcommands;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import escpos.TextEncodings;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlTextReader {
    /**
     * Consumes events up to and including the end tag that closes the current element. It recurses
     * into non-empty child elements and steps over an empty child's end tag, so that child end tags
     * do not end the loop. Parser errors stop the skip without being reported.
     */
    public static void skipElement(XmlPullParser parser) {
        try {
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (!parser.isEmptyElementTag()) {
                        skipElement(parser);
                    } else {
                        parser.next();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    break;
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (XmlPullParserException | IOException e) {

        }
    }

    /**
     * Returns the first TEXT event inside the current element, or "" if the element closes first.
     * Child elements met before the text are skipped; once text is found, skipElement discards
     * everything after it. Example: for <t>ab<x/>cd</t> the result is "ab" and "cd" is dropped.
     */
    static String readText(XmlPullParser parser) {
        String result = "";

        try {
            while (true) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    if (!parser.isEmptyElementTag()) {
                        skipElement(parser);
                    } else {
                        parser.next();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    break;
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                } else if (eventType == XmlPullParser.TEXT) {
                    // skipElement here ends on this element's own end tag, so the loop must break
                    // rather than read on.
                    result = parser.getText();
                    skipElement(parser);
                    break;
                }
            }
        } catch (XmlPullParserException | IOException e) {

        }

        return result;
    }



    public static List<Byte> readBase64Bytes(XmlPullParser parser) {
        // Base-64デコード
        String encodedStr = readText(parser);
        byte[] decodedBytes = Base64.decode(encodedStr, Base64.DEFAULT);

        // byte配列をList<Byte>に変換
        List<Byte> result = new ArrayList<>();
        // Each decoded byte is boxed into the list in order, giving the List<Byte> form the
        // printer calls take.
        for (byte b : decodedBytes) {
            result.add(b);
        }

        return result;
    }

    static List<Byte> readShiftJisBytes(XmlPullParser parser) {
        return readEncodedBytes(parser, TextEncodings.TextEncoding.ShiftJIS);
    }

    private static List<Byte> readEncodedBytes(XmlPullParser parser, TextEncodings.TextEncoding encoding) {
        return encode(readText(parser), encoding);
    }

    /** Encodes text as readEncodedBytes does; the command builder encodes a text element's text so. */
    public static List<Byte> encode(String sourceText, TextEncodings.TextEncoding encoding) {

        List<Byte> bytes = new ArrayList<>();

        Map<TextEncodings.TextEncoding, String> charsets = new HashMap<TextEncodings.TextEncoding, String>() {{
            put(TextEncodings.TextEncoding.UTF8, "UTF-8");
            put(TextEncodings.TextEncoding.ShiftJIS, "Shift_JIS");
            put(TextEncodings.TextEncoding.GB18030, "GB18030");
            put(TextEncodings.TextEncoding.GB2320, "GBK");
            put(TextEncodings.TextEncoding.Big5, "Big5");
            put(TextEncodings.TextEncoding.EUC_KR, "EUC-KR");
        }};
        String charset = charsets.get(encoding);

        int index = 0;
        // Walks the text one UTF-16 unit at a time, first checking for a two-character escape.
        // Every branch ends with the shared index++ at the bottom of the loop.
        while (index < sourceText.length()) {
            boolean isCompleted = false;
            try {
                String text2 = sourceText.substring(index, index + 2);
                // Two consecutive backslashes become a single backslash byte. This index++ and the
                // one at the loop's end step over both characters.
                if (text2.compareTo("\\\\") == 0) {
                    // エスケープ指示
                    bytes.add((byte)'\\');
                    index++;
                    isCompleted = true;
                } else if (text2.compareTo("\\x") == 0) {
                    // 16進数表記
                    String hex = "0x" + sourceText.substring(index + 2, index + 2 + 2);
                    try {
                        short v = Short.decode(hex);
                        bytes.add((byte)v);
                        index += 3;
                        isCompleted = true;
                    } catch (NumberFormatException ex) {
                        // 16進数表記が不正な場合は通常文字として処理
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                // 残りの文字が2文字に満たない場合は通常文字として処理
            }

            // Ordinary characters are encoded one at a time in the chosen charset. If that charset
            // name is unsupported, nothing is added for the character.
            if (!isCompleted) {
                try {
                    byte[] encodedBytes = sourceText.substring(index, index + 1).getBytes(charset);
                    for (byte b : encodedBytes) {
                        bytes.add(b);
                    }
                } catch (UnsupportedEncodingException ex) {
                    // サポートされない文字コードの場合は変換できない（使用不可な文字）
                }
            }
            index++;
        }

        return bytes;
    }
}
