package progress.message.jclient;

import javax.jms.JMSException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * A TextMessage whose text is an XML document, also read and written as a DOM Document or
 * read through SAX.
 */
public interface XMLMessage extends javax.jms.TextMessage
{
    Document getDocument() throws JMSException;

    void setDocument(Document doc) throws JMSException;

    void setNamespaceAware(boolean namespaceAware);

    boolean isNamespaceAware();

    /**
     * The class is loaded by name, so it needs a public no-arg constructor and must implement
     * XMLdomMessage.
     */
    void setXMLdomMessageClassname(String classname) throws JMSException;

    String getXMLdomMessageClassname();

    InputSource getSAXInputSource() throws JMSException;

    String getDocumentBuilderFactory();

    /**
     * A JAXP DocumentBuilderFactory class name, or null for the JAXP default.
     */
    void setDocumentBuilderFactory(String factoryName);

    String getSAXParserFactory();

    void setSAXParserFactory(String SAXParserFactory) throws JMSException;
}
