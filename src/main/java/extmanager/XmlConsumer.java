package extmanager;

/**
 * Receives a whole XML document as one string per call.
 */
public interface XmlConsumer {
    void accept(String xml);
}
