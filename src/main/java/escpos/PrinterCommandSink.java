package escpos;

import java.util.List;

public interface PrinterCommandSink {
    void setPrintMode(PrintSettingsCommands.PrintArea area, PrintSettingsCommands.CharSpacing spacing, PrintSettingsCommands.VolumeLevel volume);
    void setCodePage(CodePageCommands.Country country);
    void setText(String text, TextEncodings.TextEncoding encoding);
    void setValidity(ValidityCommands.ValidityState state);
    void setBold(Boolean enable);
    void setLineSpacing(Integer spacing);
    void drawRaster(QrCodes.QrModel model, QrCodes.QrLevel level, Integer data, List<Byte> bytes);
    void setAlignment(ChannelCommands.ChannelId channel, Integer alignment);
    void setFeed(Integer distance);
    void setGraphicsType(MarkSensorCommands.MarkType type, MarkSensorCommands.SensorSide side);
    void writeRaw(List<Byte> list);
    void setTabStop(Integer width);
    void setFont(FontOptions.FontFace face);
    void setUnderline(Boolean enable);
    void setTextSize(CharacterSizeCommands.CharacterSize size, Integer distance);
    void setCharacterSpacing(Integer width);
    void setLineFeed(Integer distance);
    void setBarcodeParams(Integer distance, Integer width, List<Byte> buffer);
    void setPrintArea(Integer width, Integer distance);
    void setBarcode(Integer width, Integer distance, CutOptions.CutType distance_nullable, Integer updaterx_nullable, Integer updatery_nullable, List<Byte> bytes);
    void setCutMode(CutSettings.CutMode mode);
    void setMargins(ChannelTypes.MarginUnit unit, Integer width_optional, Integer updaterx_nullable);
    void setLogo(Barcode.ImageSize size, Barcode.BarcodeWidth type, Integer distance_maybe, Boolean enable, List<Byte> bytes);
    int getPrinterStatus();
    void setDensity(Integer level);
    void setCodePageIndex(int index);
    List<Byte> getBuffer();
    void setBarcodeType(Alignment.AlignmentPosition position);
    void setLineStyle(Cut.CutMode cutMode);

    void setColor(BitImageCommands.BitImageDensity density, Integer value);
    void setResetMode(ResetCommands.ResetMode reset);
    void setReverse(Boolean enable);

    void setFontStyle(CodePageCommands.CodePage cp);
}
