/*
 * Declares the display operations as plain calls that record commands in call order; nothing
 * reaches the display until toByteArray is taken and handed on. The nested enums are the only
 * arguments the setters accept, and write lets raw bytes sit between commands.
 */
package escpos;

/**
 * Collects customer display commands, in call order, into one job. The app/printer/xml parsers
 * fill it, and PrinterDriver.write sends {@link #toByteArray()} through the printer.
 */
public interface CommandBuilder {

    enum Codepage {
        CP437, Katakana, CP850, CP852, CP858, CP860, CP863, CP865, CP866, CP1252, Japanese,
        SimplifiedChinese, TraditionalChinese, Hangul
    }

    enum International {
        USA, France, Germany, UK, Denmark, Sweden, Italy, Spain, Japan, Norway, Denmark2, Spain2,
        LatinAmerica, Korea
    }

    enum ClearMode {
        ALL, DELETE_TO_END_OF_LINE
    }

    enum Contrast {
        Minus3, Minus2, Minus1, Default, Plus1, Plus2, Plus3
    }

    enum NewLineType {
        CR_LF, CR, LF
    }

    enum DisplayMode {
        Off, Blink, On
    }

    void home();

    void horizontalTab();

    void backspace();

    void text(String text);

    void bitImage(byte[] bits, int width, int height);

    void codepage(Codepage codepage);

    void setPosition(int x, int y);

    void international(International international);

    void setEnabled(boolean enabled);

    void clear(ClearMode clearMode);

    void setDisplayMode(DisplayMode displayMode);

    void contrast(Contrast contrast);

    void newLine(NewLineType newLineType);

    /** Appends the bytes as they are. */
    void write(byte[] data);

    /** Returns the job: a header with its length, then every command in call order. */
    byte[] toByteArray();
}
