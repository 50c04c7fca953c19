/*
 * Checks that parsing an extmanager write turns its child elements into commands on the
 * CommandBuilder the session receives. It builds the expected commands with the same encoder and
 * compares the bytes. Session records only the claim id and builder of the last write; its other
 * methods do nothing.
 */
package app.printer.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import app.printer.PrinterFactory;
import escpos.CommandBuilder;
import printer.PrinterSession;
import printer.escpos.CommandEncoderFactory;

/**
 * The display write's child elements become the encoder's commands, in document order.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayCommandParserTest {

    /** Keeps the last write. */
    private static class Session implements PrinterSession {
        int claimId;
        CommandBuilder command;

        public void release(Channel channel, int claimId) { }
        public void read(Channel channel, int claimId) { }
        public void reclaim(Channel channel) { }
        public String getEvents(Channel channel) { return ""; }
        public void claim(Channel channel, int timeout) { }

        public void write(Channel channel, int claimId, CommandBuilder command) {
            this.claimId = claimId;
            this.command = command;
        }
    }

    /**
     * Wraps the children in envelope, root and an extmanager write with claim id 7, which the test
     * expects back.
     */
    private static Session write(String children) {
        Session session = new Session();
        XmlParserFactory.create(session).parse("<envelope><root><extmanager request_type=\"write\" claimid=\"7\">"
                + children + "</extmanager></root></envelope>");
        return session;
    }

    @Test
    public void elementsAfterABitImageAreKept() {
        Session session = write("<bitimage width=\"8\" height=\"1\">gA==</bitimage><horizontal_tab/>"
                + "<bitimage/><wrapper><backspace/></wrapper><rawdata>AQI=</rawdata>"
                + "<text international=\"uk\" codepage=\"katakana\">A</text><text>B</text>"
                + "<text><x/>C<y/>D</text><horizontal_tab/>");

        // The expected list shows the parse rules: the empty bitimage adds nothing, and the
        // wrapper's backspace is kept. The code page goes before the international mode, and of
        // the mixed text only C is taken.
        CommandBuilder expected = CommandEncoderFactory.create(PrinterFactory.Model.SCD222);
        expected.bitImage(new byte[]{(byte) 0x80}, 8, 1);
        expected.horizontalTab();
        expected.backspace();
        expected.write(new byte[]{1, 2});
        expected.codepage(CommandBuilder.Codepage.Katakana);
        expected.international(CommandBuilder.International.UK);
        expected.text("A");
        expected.text("B");
        expected.text("C");
        expected.horizontalTab();

        assertEquals(7, session.claimId);
        assertArrayEquals(expected.toByteArray(), session.command.toByteArray());

        // The code page goes out as the code page command, not as the international one.
        CommandBuilder codepage = CommandEncoderFactory.create(PrinterFactory.Model.SCD222);
        // Only the last four bytes are compared, so whatever the builder writes before the command
        // does not matter.
        codepage.codepage(CommandBuilder.Codepage.Katakana);
        byte[] bytes = codepage.toByteArray();
        assertArrayEquals(new byte[]{0x1b, 0x1d, 0x74, 0x31}, Arrays.copyOfRange(bytes, bytes.length - 4, bytes.length));
    }
}
