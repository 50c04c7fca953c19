/*
 * Returns a new PrinterCommandEncoder for any model, since the switch has only a default branch.
 */
package printer.escpos;

import app.printer.PrinterFactory;
import escpos.CommandBuilder;

public class CommandEncoderFactory {
    public static CommandBuilder create(PrinterFactory.Model language) {
        switch (language) {
            default:
                return new PrinterCommandEncoder();
        }
    }

}
