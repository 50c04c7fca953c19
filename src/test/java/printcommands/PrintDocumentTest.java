/*
 * Checks that markup parsed through HandlerFactory becomes the expected command bytes for two
 * printer models, SMT300I_ESCPOS and TSP100IV. Each case parses into a fresh
 * PrinterCommandBuilder, and the builder's buffer is compared as spaced uppercase hex. Expected
 * strings can therefore be read byte by byte in document order.
 */
package printcommands;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import escpos.PrinterCommandBuilder;
import printer.model.PrinterModel;

/**
 * Print documents parsed through HandlerFactory into the command bytes of each emulation. Runs
 * under Robolectric because the sound settings tables are android.util.SparseArray.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintDocumentTest {

    /**
     * A new builder per call keeps state, such as the last selected code page, from carrying
     * between cases. The body is wrapped in the print and root elements the parser walks.
     */
    private static String print(PrinterModel model, String body) {
        PrinterCommandBuilder builder = new PrinterCommandBuilder(model);
        HandlerFactory.create(builder).parse("<print><root>" + body + "</root></print>");
        List<Byte> bytes = builder.getBuffer();
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // Formatter prints a negative Byte as its unsigned value, so 0xC3 appears as C3. The
            // trailing space left after the last byte is trimmed on return.
            hex.append(String.format("%02X ", b));
        }
        return hex.toString().trim();
    }

    /**
     * Both model tests share this document, so their expected strings line up element by element.
     * The utf8 text ends in the literal escape \x0A, which the output shows as the single byte 0A
     * after C3 A9.
     */
    private static final String DOCUMENT =
            "<text codepage=\"utf8\">\u00e9\\x0A</text>"
            + "<text codepage=\"shift_jis\">\u30a2</text>"
            + "<text emphasis=\"true\">B</text>"
            + "<barcode symbology=\"JAN8\" width=\"width2\" height=\"40\" hri=\"false\">1234567</barcode>"
            + "<qrcode level=\"level_m\" cell=\"4\">AB</qrcode>"
            + "<bitimage width=\"8\" height=\"2\">/wA=</bitimage>"
            + "<feed line=\"2\"/>"
            + "<cutpaper type=\"partial\" feed=\"false\"/>";

    @Test
    public void escPosModelGetsEachElementInOrder() {
        // Worked bytes for the barcode: height 40 is 28 and width2 is 02, and the 07 after 44 is
        // the length of the seven digits. In the QR store command, 05 00 is 5 bytes: three command
        // bytes plus the two data bytes A and B. The bitimage gives 01 00 02 00 for width 8 dots
        // (one byte per row) by height 2, then its two data bytes FF 00.
        assertEquals("1B 74 00 C3 A9 0A"
                + " 1B 74 01 83 41"
                + " 1B 45 01 42"
                + " 1D 48 00 1D 68 28 1D 77 02 1D 6B 44 07 31 32 33 34 35 36 37"
                + " 1D 28 6B 04 00 31 41 32 00 1D 28 6B 03 00 31 43 04 1D 28 6B 03 00 31 45 31"
                + " 1D 28 6B 05 00 31 50 30 41 42 1D 28 6B 03 00 31 51 30"
                + " 1D 76 30 00 01 00 02 00 FF 00"
                + " 1B 64 02"
                + " 1D 56 01",
                print(PrinterModel.SMT300I_ESCPOS, DOCUMENT));
    }

    /**
     * The Star output differs in framing. The barcode's digits are followed by a 1E terminator,
     * and the QR data length is little-endian 02 00 for AB. The image header is 01 00 for one byte
     * per row and 02 00 for two rows.
     */
    @Test
    public void starModelGetsEachElementInOrder() {
        // The root element first turns hold print off.
        assertEquals("1B 16 13 00"
                + " 1B 1D 74 80 C3 A9 0A"
                + " 1B 1D 74 02 83 41"
                + " 1B 45 42"
                + " 1B 62 32 31 31 28 31 32 33 34 35 36 37 1E"
                + " 1B 1D 79 53 30 02 1B 1D 79 53 31 01 1B 1D 79 53 32 04"
                + " 1B 1D 79 44 31 00 02 00 41 42 1B 1D 79 50"
                + " 1B 1D 53 01 01 00 02 00 00 FF 00"
                + " 1B 61 02"
                + " 1B 64 01",
                print(PrinterModel.TSP100IV, DOCUMENT));
    }

    /**
     * The empty barcode, qrcode, pdf417 and bitimage tags add no bytes, and only X prints. In the
     * second case the expected bytes are X and Y, with no Z.
     */
    @Test
    public void emptyElementTagsDoNotEndTheDocument() {
        assertEquals("58", print(PrinterModel.SMT300I_ESCPOS,
                "<barcode/><qrcode/><pdf417/><bitimage/><text>X</text>"));
        // An empty element inside a text element ends neither the text nor the document.
        assertEquals("58 59", print(PrinterModel.SMT300I_ESCPOS, "<text>X<b/>Z</text><text>Y</text>"));
    }

    /**
     * The second text element has no codepage attribute, so no select command comes before it. Its
     * é is encoded in the utf8 page set by the first element, giving C3 A9 twice after a single 1B
     * 74 00.
     */
    @Test
    public void textWithoutCodePageKeepsTheLastOne() {
        assertEquals("1B 74 00 C3 A9 C3 A9", print(PrinterModel.SMT300I_ESCPOS,
                "<text codepage=\"utf8\">\u00e9</text><text>\u00e9</text>"));
    }

    /**
     * Each attribute mix maps to its own command: reset with print, reset alone, and a bare
     * initialization give three different ESC/POS sequences. On the Star model the reset comes
     * after the root's hold-print command.
     */
    @Test
    public void initializationSendsTheResetModeGiven() {
        assertEquals("1B 18 0A 00 1B 18 40 0A 00 1B 40", print(PrinterModel.SMT300I_ESCPOS,
                "<initialization reset=\"true\" print=\"true\"/><initialization reset=\"true\"/><initialization/>"));
        assertEquals("1B 16 13 00 1B 3F 0A 00", print(PrinterModel.TSP100IV,
                "<initialization reset=\"true\" print=\"true\"/>"));
    }

    /**
     * The repeat count 3 appears as the little-endian pair 03 00 at the end of the beep command.
     */
    @Test
    public void soundBeepsAndSoundWithSettingGoesToTheSoundSettings() {
        // Sound settings bytes come from the profile's hidden tables; the beep is plain.
        assertEquals("1B 16 13 00 1B 1D 19 11 32 0A 0A 1B 1D 19 12 32 03 00", print(PrinterModel.TSP100IV,
                "<sound_with_setting sound_number=\"1\" volume=\"volume3\"/><sound channel=\"2\" repeat=\"3\"/>"));
    }
}
