/*
 * Creates the print-document parser that drives the given command sink.
 */
package printcommands;

import escpos.PrinterCommandSink;

public class HandlerFactory
{
    public static CommandParser create(PrinterCommandSink printer)
    {
        return new CommandProcessor(printer);
    }
}
