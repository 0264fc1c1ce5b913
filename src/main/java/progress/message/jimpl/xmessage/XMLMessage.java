package progress.message.jimpl.xmessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import progress.message.client.prAccessor;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.TextMessage;
import progress.message.zclient.Envelope;

/**
 * This is actually a TextMessage superset.
 * It implements the progress.message.jclient.XMLMessage interface
 * in addition to the javax.jms.TextMessage interface. It provides
 * basic methods to set and get a XML Document object.
 *
 * @see progress.message.jclient.XMLMessage
 */


public class XMLMessage extends TextMessage implements progress.message.jclient.XMLMessage
{
    /**
     * XML_TEXT means the envelope holds the text. XML_DOM means m_dom holds the Document and the
     * envelope body stays empty until marshal writes it back.
     */
    private int m_xmlModel = XML_TEXT ;
    private XMLdomMessage m_dom = null ;
    private String m_XMLdomMessageClassname = "progress.message.jimpl.xmessage.XMLdomMessageImpl" ;
    private final String DEFAULT_SAX_PARSER = "org.apache.xerces.jaxp.SAXParserFactoryImpl" ;
    private String m_SAXParserFactory ;
    private final static int XML_TEXT = 0 ;
    private final static int XML_DOM = 1 ;
    private final static int XML_SAX = 2 ;
    private final static int XML_OBJECT = 3 ;
    private boolean m_namespaceAware = false ;

    public XMLMessage()
    {
        m_zenvelope.setBodyType(XML_BODY_TYPE);
    }

    public XMLMessage(Envelope ze)
    {
        super(ze) ;
    }

    public Object clone()
    {
        XMLMessage xmlm = (XMLMessage) super.clone() ;
        xmlm.setXmlModel(XML_TEXT) ;
	return xmlm ;
    }

    /**
     * Clear out the message body. Clearing a message's body does not
     * clear its header values or property entries.
     * <P>If this message body was read-only, calling
     * this method leaves the message body is in the same state as an
     * empty body in a newly created message.
     *
     */
    public void clearBody() throws JMSException
    {
        // Drops any held Document, so a later getDocument parses the cleared text instead.
        setXmlModel(XML_TEXT) ;
        super.clearBody() ;
    }

    /*
    * Set the string containing the text of this XML message.
    * We need to override this method because if the current XML model is
    * document, then we need to turn it to Text model and reset current
    * XMLdomMessage to null
    */
    public void setText(String s) throws JMSException
    {
        if(m_bodyReadOnly)
            throw new MessageNotWriteableException("");
        try
        {
            // The body is reset first so the new text replaces earlier content rather than
            // following it.
            m_zenvelope.getMessage().setBody(null);
            m_zenvelope.getMessage().writeUTF(s);
            setXmlModel(XML_TEXT) ;
        }
        catch(java.io.IOException ie)
        {
            throw JMSExceptionUtil.createJMSException(ie) ;
        }
    }

    /**
     * Get the string containing the text of this message
     */
    public String getText() throws JMSException
    {
        // While a Document is held the envelope body is empty, so it must be serialized before
        // reading.
        if( getXmlModel() == XML_DOM )
            marshal() ;
        return super.getText() ;
     }

    /**
     * Transforms the XMLdomMessage wrapped Document into a serialized
     * XML doc and stores it into the Message body.
     *
     * Does nothing unless the message currently holds a Document.
     */
    public void marshal() throws JMSException, MessageNotWriteableException
    {
        if(getXmlModel() == XML_DOM)
        {
            try
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream() ;
                m_dom.marshal(bos) ;
                // Encoded and decoded as UTF-8, matching getDocument, which parses the UTF-8 bytes
                // of the text.
                String s = bos.toString("UTF-8") ;
                // The model stays XML_DOM, so the Document remains the current form and each
                // getText serializes it again.
                m_zenvelope.getMessage().setBody(null) ;
                m_zenvelope.getMessage().writeUTF(s) ;
            }
            catch(java.io.IOException ie)
            {
                throw JMSExceptionUtil.createJMSException(ie) ;
            }
        }
    }

    private void setXmlModel(int xmlModel)
    {
        m_xmlModel = xmlModel ;
        // Leaving the DOM model drops the Document so it cannot go stale against the text.
        if( m_xmlModel != XML_DOM && m_dom != null)
            m_dom = null ;
    }

    private int getXmlModel()
    {
        return m_xmlModel ;
    }

    /**
     * The getDocument method converts the message body into a
     * org.w3c.dom.Document Object.
     * Returns an XML tree as an object model: Document.
     * @see org.w3c.dom.Document
     */

    public Document getDocument() throws JMSException
    {
        // A held Document is reused only if it was built with the current namespace setting.
        // Otherwise getText below serializes it and the text is parsed again.
        if( getXmlModel() == XML_DOM && m_dom.isNamespaceAware() == m_namespaceAware )
            return m_dom.getDocument() ;
        String xml = null ;
        try
        {
            // Rewinds so getText reads from the start. An empty body (cap 0) is left alone.
            if(m_zenvelope.getMessage().cap() != 0)
                m_zenvelope.getMessage().gotoByte(0) ;
            xml = getText() ;
        }
        catch (Exception e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
        try
        {
            m_dom = createXMLdomMessage() ;
            m_dom.setNamespaceAware( m_namespaceAware ) ;
            if( xml != null )
            {
                ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes("UTF-8")) ;
                m_dom.parse(bis) ;
            }
            // After parsing, the body is cleared and the Document is the only copy.
            m_zenvelope.getMessage().setBody(null) ;
            setXmlModel(XML_DOM) ;
            return m_dom.getDocument() ;
        }
        catch(Exception e)
        {
            throw JMSExceptionUtil.createJMSException( prAccessor.getString("XMLMESSAGE_002"), e) ;
        }
    }


    /**
     * The setDocument method sets the object model:
     * org.w3c.dom.Document into this XMLMessage object.
     * @see org.w3c.dom.Document
     */
    public void setDocument(org.w3c.dom.Document doc) throws JMSException
    {
        if(m_bodyReadOnly)
            throw new MessageNotWriteableException("");
        // The text body is discarded. The Document is serialized only by marshal or getText.
        m_zenvelope.getMessage().setBody(null) ;

        // An existing DOM wrapper is reused, keeping any builder factory already set on it.
        if( getXmlModel() != XML_DOM)
        {
            m_dom = createXMLdomMessage() ;
            setXmlModel(XML_DOM) ;
        }
        m_dom.setDocument(doc) ;
    }

    public void setNamespaceAware(boolean namespaceAware)
    {
        m_namespaceAware = namespaceAware ;
    }

    public boolean isNamespaceAware()
    {
        return m_namespaceAware ;
    }

    private XMLdomMessage createXMLdomMessage() throws JMSException
    {
        try
        {
            // Loaded by name so setXMLdomMessageClassname can swap the implementation. The class
            // needs a public no-arg constructor.
            return (XMLdomMessage) Class.forName(m_XMLdomMessageClassname).newInstance() ;
        }
        catch(Exception e)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("XMLMESSAGE_005"), e) ;
        }
    }

    public void setXMLdomMessageClassname(String classname) throws JMSException
    {
        // The class name cannot change while a Document from the current implementation is held.
        if(getXmlModel() == XML_DOM)
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("XMLMESSAGE_006"), null) ;
        m_XMLdomMessageClassname = classname ;
    }

    public String getXMLdomMessageClassname()
    {
        return m_XMLdomMessageClassname ;
    }

    /**
     * Returns an InputSource so that SAX 2.0 parser could use it.
     * @see org.xml.sax.InputSource
     */
    public InputSource getSAXInputSource() throws JMSException
    {
        // Only allowed while the body is read-only.
        if(!m_bodyReadOnly)
            throw new MessageNotReadableException("") ;
        String xml = null ;
        InputSource is = null ;
        ByteArrayInputStream bis = null ;
        try
        {
            if(m_zenvelope.getMessage().cap() != 0)
                m_zenvelope.getMessage().gotoByte(0) ;
            xml = getText() ;
        }
        catch (Exception e)
        {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("XMLMESSAGE_007"), e);
        }
        if( xml == null)
            return null ;
        try
        {
            bis = new ByteArrayInputStream(xml.getBytes("UTF-8")) ;
            is = new InputSource(bis);
            // Switching to the SAX model drops any held Document.
            setXmlModel(XML_SAX) ;
            if( getSAXParserFactory() == null )
                setSAXParserFactory(DEFAULT_SAX_PARSER) ;
            return is ;
        }
        catch(Exception e)
        {
            throw JMSExceptionUtil.createJMSException( prAccessor.getString("XMLMESSAGE_008"), e) ;
        }
    }

    public String getDocumentBuilderFactory()
    {
        // The default implementation is created directly, not from the configured class name, so a
        // factory can be recorded before any Document exists.
        if(m_dom == null)
            m_dom = new XMLdomMessageImpl() ;
        return m_dom.getDocumentBuilderFactory() ; 
    }

    public void setDocumentBuilderFactory(String factoryName)
    {
        if(m_dom == null)
           m_dom = new XMLdomMessageImpl() ;
        m_dom.setDocumentBuilderFactory(factoryName) ;
    }

    public String getSAXParserFactory()
    {
        if(m_SAXParserFactory != null)
            return m_SAXParserFactory ;
        // When no factory is set, the standard JAXP system property is used, and it may also be
        // null.
        m_SAXParserFactory = System.getProperty("javax.xml.parsers.SAXParserFactory") ;
        return m_SAXParserFactory ;
    }

    public void setSAXParserFactory(String SAXParserFactory) throws JMSException
    {
        m_SAXParserFactory = SAXParserFactory ;
    }
}
