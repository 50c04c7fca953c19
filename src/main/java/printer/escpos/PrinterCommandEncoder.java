/*
 * Builds a printer byte stream by appending one chunk per call to a list, in call order, and
 * joining the chunks only when toByteArray runs. text turns a string into bytes with backslash
 * escapes, bitImage repacks a row-major one-bit bitmap into column bytes through getBit, and
 * codepage and international map enum values to byte codes. toByteArray prefixes a header holding
 * the total chunk length and leaves the list as it was, so it can run more than once while later
 * calls keep appending.
 */
package printer.escpos;

import escpos.CommandBuilder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class PrinterCommandEncoder implements CommandBuilder {
    /**
     * Pending chunks in write order; toByteArray reads this list but never clears it.
     */
    private List<byte[]> commands = new ArrayList<byte[]>();

    /**
     * Reads pixel (x, y) from a bitmap whose rows each take (w + 7) / 8 bytes, with the leftmost
     * pixel in the top bit. Rows at or past h read as blank, which pads the last byte of a column.
     * Example: w = 10, x = 9, y = 3 gives pos = 2 * 3 + 1 = 7 and bitNo = 6.
     */
    private boolean getBit(byte[] bits, int x, int y, int w, int h) {
        if (y >= h) {
            return false;
        }
        int pos = (w + 7) / 8 * y + x / 8;
        int bitNo = 7 - x % 8;
        int bit = (bits[pos] >>> bitNo) & 1;
        return bit == 1;
    }

    @Override
    public void home() {
        byte[] command = {};
        write(command);
    }

    @Override
    public void horizontalTab() {
        writeByte((byte) 0x09);
    }

    @Override
    public void backspace() {
        writeByte((byte) 0x08);
    }

    @Override
    public void text(String text) {

        // Each pass first tries a two-char escape starting at i, and otherwise writes the single
        // char at i.
        for (int i = 0; i < text.length(); i++) {
            boolean recognized = false;

            // At the last char, substring(i, i + 2) throws; the exception is swallowed and the
            // char is written plainly below.
            try {

                String value = text.substring(i, i + 2);


                // An escaped backslash is written as a single backslash byte.
                if (value.compareTo("\\\\") == 0) {
                    writeByte((byte) 92);
                    // This extra step plus the loop's own i++ moves past both backslashes.
                    i++;
                    recognized = true;
                }
                else if (value.compareTo("") == 0) {
                    value = "";
                    value += text.substring(i + 2, i + 4);
                    try {
                        short code = Short.decode(value);
                        writeByte((byte) code);
                        i += 3;
                        recognized = true;
                    } catch (NumberFormatException ex) {
                        // ignore
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                // ignore
            }

            if (!recognized) {
                // Plain chars are written as their UTF-8 bytes, each byte in its own chunk, so a
                // non-ASCII char adds several chunks.
                final byte[] raw = text.substring(i, i + 1).getBytes(StandardCharsets.UTF_8);
                for (byte b : raw) {
                    writeByte(b);
                }
            }
        }
    }

    @Override
    public void bitImage(byte[] bits, int width, int height) {
        byte[] command = {0x1b, 0x20};

        int maxDots = 160;
        int maxBytes = 5;
        // data always holds 160 * 5 = 800 bytes, whatever the image size, and any dots past the
        // width or height stay zero.
        byte[] data = new byte[maxDots * maxBytes];
        // Width is capped at 160 dot columns and height at 5 bytes (40 dots); for example, height
        // 12 gives (12 + 7) / 8 = 2 bytes per column.
        int rows = Math.min(width, maxDots);
        int columns = Math.min((height + 7) / 8, maxBytes);
        // Each dot column is packed into up to five bytes, top dot in the most significant bit.
        for (int x = 0; x < rows; x++) {
            for (int yByte = 0; yByte < columns; yByte++) {
                byte value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    value <<= 1;
                    if (getBit(bits, x, yByte * 8 + bit, width, height))
                        value |= 1;
                }
                // Column x starts at offset x * 5, so byte slots past the column count stay zero.
                data[x * maxBytes + yByte] = value;
            }
        }

        write(command);
        write(data);
    }

    @Override
    public void codepage(Codepage codePage) {
        // The listed code pages map to 49 through 61 in the order shown, and any other enum value
        // falls to 48.
        byte charSet = 0;
        switch (codePage) {
            case Katakana:
                charSet = 49;
                break;
            case CP850:
                charSet = 50;
                break;
            case CP860:
                charSet = 51;
                break;
            case CP863:
                charSet = 52;
                break;
            case CP865:
                charSet = 53;
                break;
            case CP1252:
                charSet = 54;
                break;
            case CP866:
                charSet = 55;
                break;
            case CP852:
                charSet = 56;
                break;
            case CP858:
                charSet = 57;
                break;
            case Japanese:
                charSet = 58;
                break;
            case SimplifiedChinese:
                charSet = 59;
                break;
            case TraditionalChinese:
                charSet = 60;
                break;
            case Hangul:
                charSet = 61;
                break;
            default:
                charSet = 48;
                break;
        }
        byte[] command = {0x1b, 0x1d, 0x74, charSet};
        write(command);
    }

    @Override
    public void setPosition(int x, int y) {

        if (x < 1) {
            x = 1;
        }
        if (x > 20) {
            x = 20;
        }
        if (y < 1) {
            y = 1;
        }
        byte[] command = {};
        write(command);
    }

    @Override
    public void international(International internationalCharset) {
        // Values missing from the switch keep charSet 0, so they are sent as 0 rather than
        // rejected.
        byte charSet = 0;
        switch (internationalCharset) {
            case France:
                charSet = 1;
                break;
            case Germany:
                charSet = 2;
                break;
            case UK:
                charSet = 3;
                break;
            case Denmark:
                charSet = 4;
                break;
            case Sweden:
                charSet = 5;
                break;
            case Italy:
                charSet = 6;
                break;
            case Spain:
                charSet = 7;
                break;
            case Japan:
                charSet = 8;
                break;
            case Norway:
                charSet = 9;
                break;
            case Denmark2:
                charSet = 10;
                break;
            case Spain2:
                charSet = 11;
                break;
            case LatinAmerica:
                charSet = 12;
                break;
            case Korea:
                charSet = 13;
                break;
        }
        byte[] command = {0x1b, 0x52, charSet};
        write(command);
    }

    @Override
    public void setEnabled(boolean enabled) {
        byte[] command = {};
        write(command);
    }

    @Override
    public void clear(ClearMode eraseMode) {
        switch (eraseMode) {
            case DELETE_TO_END_OF_LINE:
                byte[] command = {};
                write(command);
                break;
            default:
                command = new byte[]{};
                write(command);
                break;
        }
    }

    @Override
    public void setDisplayMode(DisplayMode displayMode) {
        byte mode = 0;
        switch (displayMode) {
            case On:
                mode = 0x02;
                break;
            case Blink:
                mode = 0x01;
                break;
        }

        byte[] command = {};
        write(command);
    }

    @Override
    public void contrast(Contrast contrast) {
        byte value = 4;
        switch (contrast) {
            case Minus3:
                value = 0;
                break;
            case Minus2:
                value = 1;
                break;
            case Minus1:
                value = 2;
                break;
            case Plus1:
                value = 4;
                break;
            case Plus2:
                value = 5;
                break;
            case Plus3:
                value = 6;
                break;
            default:
                value = 3;
                break;
        }
        byte[] command = {};
        write(command);
    }

    @Override
    public void newLine(NewLineType newLineType) {
        switch (newLineType) {
            case LF:
                byte[] command = {};
                write(command);
                break;
            case CR:
                command = new byte[]{};
                write(command);
                break;
            default:
                command = new byte[]{};
                write(command);
                break;
        }
    }

    @Override
    public void write(byte[] data) {
        commands.add(data);
    }

    @Override
    public byte[] toByteArray() {
        // The size counts only the stored chunks, not the six-byte header added below.
        int jobSize = ByteUtils.totalLength(commands);
        // The size is split low byte first, so 300 bytes gives LSB 44 and MSB 1. Past 65535, the
        // cast keeps only the low eight bits of the quotient.
        byte jobSizeLSB = (byte) (jobSize % 256);
        byte jobSizeMSB = (byte) (jobSize / 256);
        // The header goes on a copy so the stored list never gains one, and repeated calls return
        // the same bytes.
        List<byte[]> commands = new ArrayList<byte[]>(this.commands);
        commands.add(0, new byte[]{0x1b, 0x1d, 0x42, 0x40, jobSizeLSB, jobSizeMSB});
        return ByteUtils.concat(commands);
    }

    /**
     * Wraps one byte in its own chunk; text emits every byte this way.
     */
    public void writeByte(byte value) {
        write(new byte[]{value});
    }
}
