/*
 * Parses an XMLMessage's text into a DOM Document with a JAXP DocumentBuilderFactory, and writes
 * the Document back as UTF-8 text with an identity Transformer. The factory class name is held in
 * a static field shared by every instance, while the namespace flag and the Document belong to
 * each instance. parse reads both settings at the moment it runs.
 */
package progress.message.jimpl.xmessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The default XMLdomMessage, parsing with a JAXP DocumentBuilderFactory and writing with the
 * JAXP identity transform.
 */
public class XMLdomMessageImpl implements XMLdomMessage
{
    // XMLMessage records the factory on one instance and parses with another it makes later, so
    // the setting belongs to the class. Null means the JAXP default.
    private static String s_documentBuilderFactory ;

    private Document m_document ;
    private boolean m_namespaceAware = false ;

    public XMLdomMessageImpl()
    {
    }

    public void parse(InputStream in) throws IOException, SAXException, ParserConfigurationException
    {
        // A null name falls back to the JAXP default lookup; otherwise the named class is loaded
        // through the thread's context class loader.
        String factoryName = s_documentBuilderFactory ;
        DocumentBuilderFactory factory = (factoryName == null) ? DocumentBuilderFactory.newInstance()
            : DocumentBuilderFactory.newInstance(factoryName, null) ;
        // The flag must be set on the factory before newDocumentBuilder, since the builder takes
        // the settings the factory had at that point.
        factory.setNamespaceAware(m_namespaceAware) ;
        // The field is replaced only when parsing succeeds, so a failure leaves the earlier
        // Document in place.
        m_document = factory.newDocumentBuilder().parse(in) ;
    }

    public Document getDocument()
    {
        return m_document ;
    }

    public void setDocument(Document doc)
    {
        m_document = doc ;
    }

    public void marshal(OutputStream out) throws IOException
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer() ;
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8") ;
            transformer.transform(new DOMSource(m_document), new StreamResult(out)) ;
        }
        catch (TransformerException e)
        {
            throw new IOException(e.getMessage(), e) ;
        }
    }

    public void setNamespaceAware(boolean namespaceAware)
    {
        m_namespaceAware = namespaceAware ;
    }

    public boolean isNamespaceAware()
    {
        return m_namespaceAware ;
    }

    public void setDocumentBuilderFactory(String factoryName)
    {
        s_documentBuilderFactory = factoryName ;
    }

    public String getDocumentBuilderFactory()
    {
        return s_documentBuilderFactory ;
    }
}
