package printcommands;

/**
 * Parses a print document and hands its elements to a printer command sink.
 */
public interface CommandParser {
    void parse(String xml);
}
