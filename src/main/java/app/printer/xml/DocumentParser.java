package app.printer.xml;

/**
 * Takes one whole request document per call and hands its extmanager requests to the session.
 */
public interface DocumentParser {
    void parse(String document);
}
