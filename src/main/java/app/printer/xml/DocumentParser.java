/*
 * Single-entry contract for turning a whole document string into session requests.
 */
package app.printer.xml;

/**
 * Takes one whole request document per call and hands its extmanager requests to the session. A
 * document that does not parse throws IllegalArgumentException.
 */
public interface DocumentParser {
    void parse(String document);
}
