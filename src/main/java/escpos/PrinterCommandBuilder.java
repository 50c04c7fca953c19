/*
 * Turns high-level print operations into command bytes for one printer model and keeps them in one
 * growing list. The constructor fixes the profile and the ESC/POS flag once. After that, each
 * method either appends bytes itself through add or hands the shared buffer to a helper class
 * chosen by that flag. Callers make the calls in print order and finally take getBuffer, which
 * returns the live list rather than a copy.
 */
package escpos;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import printcommands.XmlTextReader;
import printer.model.PrinterModel;

/**
 * Collects the command bytes of a print document for one printer model. The *_ESCPOS models get
 * ESC/POS emulation commands, every other model (or none) the printer's own Star commands. Each
 * operation appends its bytes to the buffer that getBuffer returns.
 */
public class PrinterCommandBuilder implements PrinterCommandSink {
    /**
     * Every command lands here in call order; nothing in this class ever clears it.
     */
    private final List<Byte> buffer = new ArrayList<>();
    private final PrinterProfile profile;
    private final boolean escPos;

    /**
     * @param model the printer model, or null for an unknown one (default profile, Star commands)
     */
    public PrinterCommandBuilder(PrinterModel model) {
        this.profile = PrinterProfile.forModel(model);
        // The test is on the enum constant's name, so renaming a model constant changes which
        // command set it gets.
        this.escPos = model != null && model.name().endsWith("_ESCPOS");
    }

    /**
     * Each int is cast to byte and keeps only its low eight bits: 0x1B stays 0x1B, while 256 would
     * become 0.
     */
    private void add(int... bytes) {
        for (int b : bytes) {
            buffer.add((byte) b);
        }
    }

    /**
     * clamp(300, 0, 255) is 255 and clamp(-4, 0, 255) is 0; if min exceeds max, min is returned.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Appends a command header, a two-byte little-endian length (data size plus extra), and the
     * data.
     */
    private void addWithLength(int[] header, int extra, int[] middle, List<Byte> data) {
        // extra counts the middle bytes that the length must include. For example, 20 data bytes
        // with extra 3 give a length of 23, written as 0x17 then 0x00.
        add(header);
        int length = data.size() + extra;
        add(length & 0xFF, (length >> 8) & 0xFF);
        add(middle);
        buffer.addAll(data);
    }

    @Override
    public void addSound(PrintSettingsCommands.SoundArea area, PrintSettingsCommands.SoundNumber number, PrintSettingsCommands.VolumeLevel volume) {
        if (escPos) {
            PrintSettingsCommands.writeSoundSettingsEmpty(buffer, profile, area, number, volume);
        } else {
            PrintSettingsCommands.writeSoundSettings(buffer, profile, area, number, volume);
        }
    }

    @Override
    public void setInternationalCharset(CodePageCommands.Country country) {
        if (escPos) {
            CodePageCommands.writeCountry(buffer, country);
        } else {
            CodePageCommands.writeCountryLegacy(buffer, country);
        }
    }

    @Override
    public void setCodePage(CodePageCommands.CodePage cp) {
        if (escPos) {
            CodePageCommands.writeCodePageLegacy(buffer, cp);
        } else {
            CodePageCommands.writeCodePage(buffer, cp);
        }
    }

    /**
     * Encodes the text one character at a time in the given encoding; a doubled backslash gives
     * one backslash byte and \xHH gives the byte HH, as XmlTextReader reads them.
     */
    @Override
    public void addText(String text, TextEncodings.TextEncoding encoding) {
        buffer.addAll(XmlTextReader.encode(text, encoding));
    }

    @Override
    public void setValidityState(ValidityCommands.ValidityState state) {
        if (escPos) {
            ValidityCommands.writeValidityStatus(buffer, state);
        } else {
            ValidityCommands.writeValidity(buffer, state);
        }
    }

    @Override
    public void setHoldPrint(HoldPrintSettings.HoldPrintMode mode) {
        // The constant is matched by name, so HoldPrintMode.Valid becomes ValidityState.Valid.
        setValidityState(ValidityCommands.ValidityState.valueOf(mode.name()));
    }

    /**
     * The printers take no hold-print timeout command, so this appends nothing.
     */
    @Override
    public void setHoldPrintTimeout(int timeout) {
    }

    @Override
    public void setEmphasis(Boolean enable) {
        if (escPos) {
            // ESC/POS takes one command with an argument of 1 or 0, while Star uses two different
            // argument-free commands for on and off; a null enable throws NullPointerException
            // when it is unboxed.
            add(0x1B, 0x45, enable ? 1 : 0);
        } else {
            add(0x1B, enable ? 0x45 : 0x46);
        }
    }

    @Override
    public void setUnderline(Boolean enable) {
        // Both command sets are sent the same bytes here.
        add(0x1B, 0x2D, enable ? 1 : 0);
    }

    @Override
    public void setInvert(Boolean enable) {
        if (escPos) {
            ToggleCommands.writeInvert(buffer, enable);
        } else {
            ToggleCommands.writeInvertLegacy(buffer, enable);
        }
    }

    @Override
    public void setFont(FontOptions.FontFace face) {
        if (escPos) {
            // The ordinal is the argument in both sets; Star puts a longer three-byte command in
            // front of it.
            add(0x1B, 0x4D, face.ordinal());
        } else {
            add(0x1B, 0x1E, 0x46, face.ordinal());
        }
    }

    @Override
    public void setCharacterSpace(Integer width) {
        if (escPos) {
            KanjiSpacingCommands.writeKanjiSpacing(buffer, width);
        } else {
            KanjiSpacingCommands.writeKanjiSpacingAlt(buffer, width);
        }
    }

    @Override
    public void setLineSpace(Integer dots) {
        if (escPos) {
            SpacingCommands.writeLineSpacing(buffer, dots);
        } else {
            SpacingCommands.writeLineSpacingLegacy(buffer, dots);
        }
    }

    @Override
    public void setTextSize(Integer width, Integer height) {
        if (escPos) {
            PrintAreaCommands.writeCharacterScale(buffer, width, height);
        } else {
            PrintAreaCommands.writeCharacterScaleLegacy(buffer, width, height);
        }
    }

    @Override
    public void setTextWidth(Integer width) {
        if (escPos) {
            PackedScaleCommands.writeTextWidth(buffer, width);
        } else {
            PackedScaleCommands.writeTextWidthLegacy(buffer, width);
        }
    }

    @Override
    public void setTextHeight(Integer level) {
        if (escPos) {
            CharacterScaleCommands.writeTextHeight(buffer, level);
        } else {
            CharacterScaleCommands.writeTextHeightLegacy(buffer, level);
        }
    }

    @Override
    public void setAlignment(Alignment.AlignmentPosition position) {
        if (escPos) {
            // Left, Center and Right are 0, 1 and 2 in both sets; Star's command has one more
            // leading byte.
            add(0x1B, 0x61, position.ordinal());
        } else {
            add(0x1B, 0x1D, 0x61, position.ordinal());
        }
    }

    /**
     * Feeds the given number of lines.
     */
    @Override
    public void addFeedLines(Integer lines) {
        if (escPos) {
            FeedAlignCommands.writeFeedLines(buffer, lines);
        } else {
            FeedAlignCommands.writeFeedLinesLegacy(buffer, lines);
        }
    }

    /**
     * Feeds the given number of dots: ESC J n in dots on ESC/POS, in quarter millimetres (two
     * dots) on Star; long feeds are split into several commands.
     */
    @Override
    public void addFeedDots(Integer dots) {
        // Star halves the dots, so an odd count loses one (5 dots become 2 units), and 1 dot or
        // less sends nothing.
        int units = escPos ? dots : dots / 2;
        // Each command carries at most 255 units. On ESC/POS, 600 dots become 255, 255 and 90; on
        // Star, 600 dots are 300 units, sent as 255 and 45.
        while (units > 0) {
            int n = Math.min(units, 255);
            add(0x1B, 0x4A, n);
            units -= n;
        }
    }

    @Override
    public void addFeed(Integer dots) {
        addFeedDots(dots);
    }

    @Override
    public void cutPaper(Cut.CutMode cutMode) {
        int mode = cutMode.ordinal();
        // FullCut 0, FullCutWithFeed 1, PartialCut 2, PartialCutWithFeed 3.
        boolean partial = mode >= 2;
        // Odd ordinals feed. The Star argument is not the ordinal: FullCut gives 0, PartialCut 1,
        // FullCutWithFeed 2 and PartialCutWithFeed 3; ESC/POS sends the four-byte feed form only
        // when feed is set.
        boolean feed = mode % 2 == 1;
        if (escPos) {
            if (feed) {
                add(0x1D, 0x56, partial ? 0x42 : 0x41, 0);
            } else {
                add(0x1D, 0x56, partial ? 1 : 0);
            }
        } else {
            add(0x1B, 0x64, (feed ? 2 : 0) + (partial ? 1 : 0));
        }
    }

    @Override
    public void setResetMode(ResetCommands.ResetMode reset) {
        if (escPos) {
            ResetCommands.writeResetStandard(buffer, reset);
        } else {
            ResetCommands.writeResetAlternate(buffer, reset);
        }
    }

    @Override
    public void setPaperType(MarkSensorCommands.MarkType type, MarkSensorCommands.SensorSide side) {
        if (escPos) {
            MarkSensorCommands.writeMarkSensor(buffer, type, side);
        } else {
            MarkSensorCommands.writeMarkSensorAlt(buffer, type, side);
        }
    }

    @Override
    public void addRuleLine(BitImageCommands.LineThickness thickness, Integer width) {
        if (escPos) {
            BitImageCommands.writeBitImage(buffer, thickness, width);
        } else {
            BitImageCommands.writeBitImageLegacy(buffer, thickness, width);
        }
    }

    @Override
    public void addBeep(ChannelCommands.ChannelId channel, Integer repeat) {
        if (escPos) {
            ChannelCommands.writeBeepEmpty(buffer, channel, repeat);
        } else {
            ChannelCommands.writeBeep(buffer, channel, repeat);
        }
    }

    /**
     * Drives the drawer on the channel with the given on and off times in milliseconds: ESC p
     * (2 ms units) on ESC/POS, ESC BEL (10 ms units) then BEL or SUB on Star.
     */
    @Override
    public void addChannelTiming(ChannelTypes.Channel channel, Integer onTime, Integer offTime) {
        // Any channel other than Channel2, including null, counts as the first.
        boolean second = channel == ChannelTypes.Channel.Channel2;
        if (escPos) {
            // For example, onTime 200 and offTime 500 give 100 and 250 on ESC/POS and 20 and 50 on
            // Star. ESC/POS caps each time at 255 units (510 ms); Star caps at 127 units and
            // raises 0 to 1, so an offTime of 0 becomes 10 ms.
            add(0x1B, 0x70, second ? 1 : 0, clamp(onTime / 2, 0, 255), clamp(offTime / 2, 0, 255));
        } else {
            add(0x1B, 0x07, clamp(onTime / 10, 1, 127), clamp(offTime / 10, 1, 127), second ? 0x1A : 0x07);
        }
    }

    /**
     * Prints a stored logo by number at the given size: the logo command where the profile has
     * logos, else the stored graphics (key code) command.
     */
    @Override
    public void addLogo(CharacterSizeCommands.CharacterSize size, Integer number) {
        // The profile's logo flag picks the command here, not the ESC/POS flag.
        if (profile.getLogo()) {
            CharacterSizeCommands.writeLogo(buffer, size, number);
        } else {
            CharacterSizeCommands.writeStoredGraphics(buffer, size, number);
        }
    }

    @Override
    public void addRawData(List<Byte> list) {
        buffer.addAll(list);
    }

    /**
     * Prints a barcode: GS H, GS h, GS w and GS k (format 2) on ESC/POS; ESC b ... RS on Star.
     */
    @Override
    public void addBarcode(Barcode.Symbology symbology, Barcode.BarcodeWidth barWidth, Integer barHeight, Boolean hri, List<Byte> bytes) {
        int width = barWidth.ordinal();
        // 0 becomes 1 and 300 becomes 255.
        int height = clamp(barHeight, 1, 255);
        if (escPos) {
            // This table is indexed by symbology ordinal, so it must keep the enum's order and
            // length.
            int[] symbologies = {0x42, 0x41, 0x44, 0x43, 0x45, 0x46, 0x49, 0x48, 0x47};
            List<Byte> data = new ArrayList<>(bytes);
            // Code128 data that does not start with '{' gets '{' and 'B' put in front, while data
            // that already starts with '{' is left as it is; the copy leaves the caller's list
            // unchanged.
            if (symbology == Barcode.Symbology.Code128 && (data.isEmpty() || data.get(0) != '{')) {
                data.addAll(0, Arrays.asList((byte) '{', (byte) 'B'));
            }
            // The ESC/POS width is ordinal % 3 + 2: Width2 gives 2, Width4 gives 4, WidthMode1
            // (ordinal 3) gives 2 again and WidthMode3 (ordinal 5) gives 4.
            add(0x1D, 0x48, hri ? 2 : 0, 0x1D, 0x68, height, 0x1D, 0x77, width % 3 + 2);
            // The count byte includes the two prefix bytes when they were added.
            add(0x1D, 0x6B, symbologies[symbology.ordinal()], clamp(data.size(), 0, 255));
            buffer.addAll(data);
        } else {
            // Star sends ASCII digits: '0' plus the symbology ordinal, '2' or '1' for HRI, and a
            // width of '1' to '3' for Width2 to Width4 and ordinal minus 2 from there on, so
            // WidthMode1 gives '1' and WidthMode9 (ordinal 11) gives '9'. The raw bytes follow
            // without the Code128 prefix, closed by the trailing byte.
            add(0x1B, 0x62, '0' + symbology.ordinal(), hri ? '2' : '1', '0' + (width < 3 ? width + 1 : width - 2), height);
            buffer.addAll(bytes);
            add(0x1E);
        }
    }

    /**
     * Prints a QR code: GS ( k functions 165, 167, 169, 180 and 181 on ESC/POS; ESC GS y on Star.
     */
    @Override
    public void addQrCode(QrCodes.QrModel model, QrCodes.QrLevel level, Integer cellSize, List<Byte> bytes) {
        // Cell size is clamped to 1..16 here and again to 1..8 for Star, so 12 stays 12 on ESC/POS
        // but becomes 8 on Star.
        int cell = clamp(cellSize, 1, 16);
        if (escPos) {
            // The ESC/POS steps run in order: model (0x31 plus the ordinal), cell size, level
            // (0x30 plus the ordinal), store data, then print the stored symbol.
            add(0x1D, 0x28, 0x6B, 4, 0, 0x31, 0x41, 0x31 + model.ordinal(), 0);
            add(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x43, cell);
            add(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x45, 0x30 + level.ordinal());
            // extra 3 counts the three middle bytes, so 10 data bytes give a length of 13.
            addWithLength(new int[] {0x1D, 0x28, 0x6B}, 3, new int[] {0x31, 0x50, 0x30}, bytes);
            add(0x1D, 0x28, 0x6B, 3, 0, 0x31, 0x51, 0x30);
        } else {
            // Star numbers the model from 1 and the level from 0.
            add(0x1B, 0x1D, 0x79, 0x53, 0x30, model.ordinal() + 1);
            add(0x1B, 0x1D, 0x79, 0x53, 0x31, level.ordinal());
            add(0x1B, 0x1D, 0x79, 0x53, 0x32, clamp(cell, 1, 8));
            // Star's length covers only the data, so extra is 0 and there are no middle bytes.
            addWithLength(new int[] {0x1B, 0x1D, 0x79, 0x44, 0x31, 0x00}, 0, new int[0], bytes);
            add(0x1B, 0x1D, 0x79, 0x50);
        }
    }

    /**
     * Prints a PDF417 symbol: GS ( k functions 065 to 069, 080 and 081 on ESC/POS; ESC GS x on
     * Star.
     */
    @Override
    public void addPdf417(Integer lines, Integer columns, Pdf417Options.Pdf417Level errorLevel, Integer module, Integer aspect, List<Byte> bytes) {
        int level = errorLevel.ordinal();
        if (escPos) {
            // ESC/POS clamps columns to 0..30, rows to 0..90, and module and aspect to 2..8; Star
            // allows 1..10 for the last two, so a module of 12 becomes 8 here and 10 on Star.
            add(0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x41, clamp(columns, 0, 30));
            add(0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x42, clamp(lines, 0, 90));
            add(0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x43, clamp(module, 2, 8));
            add(0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x44, clamp(aspect, 2, 8));
            add(0x1D, 0x28, 0x6B, 4, 0, 0x30, 0x45, 0x30, 0x30 + level);
            addWithLength(new int[] {0x1D, 0x28, 0x6B}, 3, new int[] {0x30, 0x50, 0x30}, bytes);
            add(0x1D, 0x28, 0x6B, 3, 0, 0x30, 0x51, 0x30);
        } else {
            // Star sends lines before columns in one command, the reverse of the ESC/POS order
            // above.
            add(0x1B, 0x1D, 0x78, 0x53, 0x30, 1, clamp(lines, 0, 90), clamp(columns, 0, 30));
            add(0x1B, 0x1D, 0x78, 0x53, 0x31, level);
            add(0x1B, 0x1D, 0x78, 0x53, 0x32, clamp(module, 1, 10));
            add(0x1B, 0x1D, 0x78, 0x53, 0x33, clamp(aspect, 1, 10));
            addWithLength(new int[] {0x1B, 0x1D, 0x78, 0x44}, 0, new int[0], bytes);
            add(0x1B, 0x1D, 0x78, 0x50);
        }
    }

    /**
     * Prints a raster image, one bit a dot, rows of (width + 7) / 8 bytes: GS v 0 on ESC/POS,
     * ESC GS S 1 on Star.
     */
    @Override
    public void addBitImage(Integer width, Integer height, List<Byte> image) {
        // Rows are padded to whole bytes, so a width of 10 needs (10 + 7) / 8 = 2 bytes a row; the
        // image is appended unchanged, so it must already use this layout.
        int rowBytes = (width + 7) / 8;
        if (escPos) {
            add(0x1D, 0x76, 0x30, 0);
        } else {
            add(0x1B, 0x1D, 0x53, 1);
        }
        // Row bytes and height follow, low byte first; a height of 300 gives 0x2C then 0x01.
        add(rowBytes & 0xFF, rowBytes >> 8, height & 0xFF, height >> 8);
        // Star's command takes one more zero byte after the sizes.
        if (!escPos) {
            add(0);
        }
        buffer.addAll(image);
    }

    /**
     * This builder only writes commands and reads no status, so this is always 0.
     */
    @Override
    public int getPrinterStatus() {
        return 0;
    }

    @Override
    public List<Byte> getBuffer() {
        // This is the live list, so later calls keep adding to what the caller holds.
        return buffer;
    }
}
