/*
 * addText hands the chosen constant to XmlTextReader.encode for the character bytes.
 */
package escpos;

/**
 * Text encodings a print document's text can be sent in.
 */
public class TextEncodings {
    public enum TextEncoding {
        UTF8, ShiftJIS, GB18030, GB2320, Big5, EUC_KR
    }
}
