/*
 * Creates the XML document parser bound to a printer session.
 */
package app.printer.xml;

import printer.PrinterSession;

public class XmlParserFactory {

    public static DocumentParser create(PrinterSession printerSession) {
        return new XmlDocumentParser(printerSession);
    }
}
