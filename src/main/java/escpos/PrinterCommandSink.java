package escpos;

import java.util.List;

public interface PrinterCommandSink {
    void addSound(PrintSettingsCommands.PrintArea area, PrintSettingsCommands.CharSpacing spacing, PrintSettingsCommands.VolumeLevel volume);
    void setInternationalCharset(CodePageCommands.Country country);
    void addText(String text, TextEncodings.TextEncoding encoding);
    void setValidityState(ValidityCommands.ValidityState state);
    void setEmphasis(Boolean enable);
    void setLineSpacing(Integer spacing);
    void addQrCode(QrCodes.QrModel model, QrCodes.QrLevel level, Integer data, List<Byte> bytes);
    void addBeep(ChannelCommands.ChannelId channel, Integer alignment);
    void addFeed(Integer distance);
    void setPaperType(MarkSensorCommands.MarkType type, MarkSensorCommands.SensorSide side);
    void addRawData(List<Byte> list);
    void setTabStop(Integer width);
    void setFont(FontOptions.FontFace face);
    void setUnderline(Boolean enable);
    void setTextSize(CharacterSizeCommands.CharacterSize size, Integer distance);
    void setCharacterSpace(Integer width);
    void setLineSpace(Integer distance);
    void setBarcodeParams(Integer distance, Integer width, List<Byte> buffer);
    void setTextSize(Integer width, Integer distance);
    void setBarcode(Integer width, Integer distance, CutOptions.CutType distance_nullable, Integer updaterx_nullable, Integer updatery_nullable, List<Byte> bytes);
    void setCutMode(CutSettings.CutMode mode);
    void addChannelTiming(ChannelTypes.MarginUnit unit, Integer width_optional, Integer updaterx_nullable);
    void setLogo(Barcode.ImageSize size, Barcode.BarcodeWidth type, Integer distance_maybe, Boolean enable, List<Byte> bytes);
    int getPrinterStatus();
    void setTextHeight(Integer level);
    void setTextWidth(Integer width);
    void setHoldPrintTimeout(int index);
    List<Byte> getBuffer();
    void setBarcodeType(Alignment.AlignmentPosition position);
    void setLineStyle(Cut.CutMode cutMode);

    void addRuleLine(BitImageCommands.BitImageDensity density, Integer value);
    void setResetMode(ResetCommands.ResetMode reset);
    void setInvert(Boolean enable);

    void setCodePage(CodePageCommands.CodePage cp);
}
