package extmanager;

/**
 * Receives a whole XML document as one string per call. A document that does not parse throws
 * IllegalArgumentException.
 */
public interface XmlConsumer {
    void accept(String xml);
}
