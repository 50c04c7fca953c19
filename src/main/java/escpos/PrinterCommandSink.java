/*
 * Declares the operations a printer output target accepts. These cover adding content such as
 * text, bit images, barcodes, QR and PDF417 codes, and setting text, paper and print state. The
 * collected bytes are read back through getBuffer and a status through getPrinterStatus. Its
 * option types come from the command classes, such as ResetCommands.ResetMode,
 * CharacterSizeCommands.CharacterSize and ValidityCommands.ValidityState. Nothing here fixes an
 * order of calls or who owns the returned list.
 */
package escpos;

import java.util.List;

public interface PrinterCommandSink {
    void addSound(PrintSettingsCommands.SoundArea area, PrintSettingsCommands.SoundNumber number, PrintSettingsCommands.VolumeLevel volume);
    void setInternationalCharset(CodePageCommands.Country country);
    void addText(String text, TextEncodings.TextEncoding encoding);
    void setValidityState(ValidityCommands.ValidityState state);
    void setEmphasis(Boolean enable);
    void addFeedLines(Integer lines);
    void addQrCode(QrCodes.QrModel model, QrCodes.QrLevel level, Integer cellSize, List<Byte> bytes);
    void addBeep(ChannelCommands.ChannelId channel, Integer repeat);
    void addFeed(Integer dots);
    void setPaperType(MarkSensorCommands.MarkType type, MarkSensorCommands.SensorSide side);
    void addRawData(List<Byte> list);
    void addFeedDots(Integer dots);
    void setFont(FontOptions.FontFace face);
    void setUnderline(Boolean enable);
    void addLogo(CharacterSizeCommands.CharacterSize size, Integer number);
    void setCharacterSpace(Integer width);
    void setLineSpace(Integer distance);
    void addBitImage(Integer width, Integer height, List<Byte> image);
    void setTextSize(Integer width, Integer height);
    void addPdf417(Integer lines, Integer columns, Pdf417Options.Pdf417Level level, Integer module, Integer aspect, List<Byte> bytes);
    void setHoldPrint(HoldPrintSettings.HoldPrintMode mode);
    void addChannelTiming(ChannelTypes.Channel channel, Integer onTime, Integer offTime);
    void addBarcode(Barcode.Symbology symbology, Barcode.BarcodeWidth width, Integer height, Boolean hri, List<Byte> bytes);
    int getPrinterStatus();
    void setTextHeight(Integer height);
    void setTextWidth(Integer width);
    /**
     * This takes a primitive int, unlike the boxed Integer parameters elsewhere in this interface,
     * so a null timeout cannot be passed.
     */
    void setHoldPrintTimeout(int timeout);
    List<Byte> getBuffer();
    void setAlignment(Alignment.AlignmentPosition position);
    void cutPaper(Cut.CutMode cutMode);

    void addRuleLine(BitImageCommands.LineThickness thickness, Integer width);
    void setResetMode(ResetCommands.ResetMode reset);
    void setInvert(Boolean enable);

    void setCodePage(CodePageCommands.CodePage cp);
}
