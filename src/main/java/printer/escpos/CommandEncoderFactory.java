package printer.escpos;

import app.printer.PrinterModel;

public class CommandEncoderFactory {
    public static CommandEncoder create(PrinterModel.Language language) {
        switch (language) {
            default:
                return new PrinterCommandEncoder();
        }
    }

}
