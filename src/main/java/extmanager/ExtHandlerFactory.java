/*
 * Hands out an XmlConsumer that applies extmanager documents to a session.
 */
package extmanager;

import printer.PrinterSession;

public class ExtHandlerFactory
{
    public static XmlConsumer create(PrinterSession session)
    {
        return new XmlDocumentParser(session);
    }
}
