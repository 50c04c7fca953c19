/*
 * Each call takes one whole document as a string.
 */
package printcommands;

/**
 * Parses a print document and hands its elements to a printer command sink. A document that does
 * not parse throws IllegalArgumentException.
 */
public interface CommandParser {
    void parse(String xml);
}
