package progress.message.jimpl.xmessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Holds the Document of an XMLMessage: parses it from text and writes it back as text.
 * XMLMessage loads the implementation by class name, so one needs a public no-arg constructor.
 */
public interface XMLdomMessage
{
    /**
     * Namespace awareness and the factory must be set before this call to affect the parse.
     */
    void parse(InputStream in) throws IOException, SAXException, ParserConfigurationException;

    Document getDocument();

    void setDocument(Document doc);

    /** Writes the Document as UTF-8 text. */
    void marshal(OutputStream out) throws IOException;

    void setNamespaceAware(boolean namespaceAware);

    boolean isNamespaceAware();

    /** @param factoryName the JAXP DocumentBuilderFactory class that parses, or null for the default */
    void setDocumentBuilderFactory(String factoryName);

    /**
     * Null when the JAXP default is in use.
     */
    String getDocumentBuilderFactory();
}
