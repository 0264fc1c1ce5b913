package progress.message.jimpl.xmessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import progress.message.jimpl.JMSExceptionUtil;

/**
 * The Part class represents the parts in MultipartMessage body. Whether you are
 * dealing with Multipart Simple or Composite, the multi-part content is a
 * collection of Part objects.
 *
 * @see progress.message.jclient.MultipartMessage
 *
 * Part also implements Header, so the header fields can be accessed directly on the part.
 */

class Part implements progress.message.jclient.Part,
				    progress.message.jclient.Header,
                                    Cloneable
{
    // The SonicMQ character set name for the Content(if getContent is a String)
    // SonicMQ.DEFAULT_MULTIPART_TEXT_CHARSET has the highest precedence.
    // Then, the default encoding of an OutputStreamWriter.
    // Any problem getting the above, just leaves DEF_CHARSET to be null.
    private final static String DEF_CHARSET;

    /**
     * When true, marshalHeader stores DEF_CHARSET as the charset header of String content that has
     * none, and encodeStringContent falls back to DEF_CHARSET instead of the platform default.
     */
    private final static boolean AUTO_ADD_CHARSET ;

    static {
	String charset = null;
	try {
	    // A SecurityException here is swallowed so class loading still succeeds, and the platform
	    // default below is used instead.
	    charset = System.getProperty("SonicMQ.DEFAULT_MULTIPART_TEXT_CHARSET");
	} catch (SecurityException e) {
	}
	if (charset == null) {
	    try {
		// A fresh OutputStreamWriter reports the platform default charset name. Any failure leaves
		// DEF_CHARSET null, which turns off every use of it below.
		charset = new OutputStreamWriter( new ByteArrayOutputStream() ).getEncoding();
	    } catch (Throwable t) { //any problem getting the default encoding, leave charset to be null
	    }
	}
	DEF_CHARSET = charset;

	boolean auto_add_charset = true;
	try {
	    // The property defaults to "false", so auto-add is on only when it is set to "true"
	    // (case-insensitive). The initial true survives only if reading the property throws
	    // SecurityException.
	    auto_add_charset = Boolean.parseBoolean(System.getProperty("SonicMQ.ADD_MULTIPART_CHARSET_HEADER", "false"));
	} catch (SecurityException e) {
	}
	AUTO_ADD_CHARSET = auto_add_charset;
    }


    protected Header m_header ;
    protected Object m_contentObj ;
    protected byte[] m_contentBytes ;
    protected DataHandler m_dataHandler ;
    protected boolean m_readOnly = false ;
    /**
     * Set by unpackContent and dropped when new content is set. While it is non-null,
     * getInputStream always returns this same stream, so every reader shares one read position.
     */
    protected ByteArrayInputStream m_bis ;
    /**
     * Bytes the user writes through getOutputStream. When non-empty they take precedence over all
     * other content in getInputStream and marshalPart.
     */
    protected ByteArrayOutputStream m_bos = new ByteArrayOutputStream() ;
    /**
     * Selects where the content lives: BYTES_CONTENT in m_contentBytes, OBJ_CONTENT in
     * m_contentObj, DH_CONTENT in m_dataHandler. It stays 0 after the no-arg constructor, which
     * the default branches handle.
     */
    protected int m_contentFormat ;
    private static final int BYTES_CONTENT = 1 ;
    private static final int OBJ_CONTENT = 2 ;
    private static final int DH_CONTENT = 3 ;

    /**
     * These are stored as the header's X-type, not as MIME types. unpackContent uses
     * STRING_CONTENT_TYPE to decide whether received bytes become a String again.
     */
    private static final String BYTES_CONTENT_TYPE = "java.lang.ByteArray" ;
    private static final String STRING_CONTENT_TYPE = "java.lang.String" ;
    private static final String FILE_CONTENT_TYPE = "java.io.File" ;
    private static final String USER_CONTENT_TYPE = "user_content_type" ;

    private MultipartMessage m_parentMM ;
    private boolean MM_DEBUG = false ;    // debug if it is true

    public Part()
    {
        m_header = new Header() ;
        m_header.setParentPart(this) ;
    }

    /**
     * The X-type is taken from the runtime class of content. The object is kept as is and only
     * converted to bytes when marshalled.
     */
    public Part(Object content, String mimeType)
    {
        createHeader(content, mimeType, null) ;
        m_contentFormat = OBJ_CONTENT ;
        m_contentObj = content ;
        m_header.setParentPart(this) ;
    }

    public Part(DataHandler dh) throws JMSException
    {
        // If the DataHandler was created using a FileDataSource, then getContent on the DH will
        // throw a UnsupportedDataTypeException.  For this case, set content to null and content-type
        // to java.io.File

        Object content = null ;
        DataSource ds = dh.getDataSource() ;
        if( ds != null && ds instanceof FileDataSource )
            content = null ;
        else
        {
            try
            {
                content = dh.getContent() ;
            }
            catch(java.io.IOException ie)
            {
               throw JMSExceptionUtil.createJMSException(ie) ;
            }
        }
        // dh.getName() becomes the Content-Id. A file handler with no name gets a bare Header from
        // createHeader.
        createHeader(content, dh.getContentType(), dh.getName()) ;
        m_contentFormat = DH_CONTENT ;
        m_dataHandler = dh ;
        m_header.setParentPart(this) ;
    }

    /**
     * Null content with a non-empty id is tagged as a file. Null content without an id gets an
     * empty Header, so m_header is never left null.
     */
    private void createHeader(Object content, String mimeType, String id)
    {
        if(content == null)
        {
            if( id == null || id.equals("") )
                m_header = null ;
            else
                m_header = new Header(mimeType, id, FILE_CONTENT_TYPE) ;
        }
        else if( content instanceof String )
        {
            m_header = new Header(mimeType, id, STRING_CONTENT_TYPE) ;
        }
        else if( content instanceof byte[] )
        {
            m_header = new Header(mimeType, id, BYTES_CONTENT_TYPE) ;
        }
        else
        {
            m_header = new Header(mimeType, id, USER_CONTENT_TYPE) ;
        }

        if(m_header == null)
            m_header = new Header() ;
    }

    public progress.message.jclient.Header getHeader()
    {
        return m_header ;
    }

    public DataHandler getDataHandler() throws JMSException
    {
        // Order is: the handler while it holds the content, then raw bytes, then the content
        // object. Returns null when none is set.
        if( m_contentFormat == DH_CONTENT )
            return m_dataHandler ;
        Object data = null ;
        if( m_contentBytes != null )
            data = m_contentBytes ;
        else if(m_contentObj != null )
            data = m_contentObj ;
        if( data != null )
            return new DataHandler(data, getContentType()) ;
        else
            return null ;
    }

    public void setDataHandler(DataHandler dh) throws JMSException
    {
        if( m_readOnly )
            throw new MessageNotWriteableException("") ;

        Object content = null ;
        DataSource ds = dh.getDataSource() ;
        // File handlers skip getContent and only copy the type and name into the header.
        if(ds != null && ds instanceof FileDataSource)
        {
            m_contentObj = null ;
            m_contentBytes = null ;
            m_header.setXType(FILE_CONTENT_TYPE) ;
            m_header.setContentType(dh.getContentType()) ;
            m_header.setContentId(dh.getName()) ;
        }
        else
        {
            try
            {
                content = dh.getContent() ;
            }
            catch(java.io.IOException ie)
            {
                    throw JMSExceptionUtil.createJMSException(ie);
            }
            // setContent records the X-type and content type and sets OBJ_CONTENT, which the lines
            // below replace with DH_CONTENT.
            setContent(content, dh.getContentType()) ;
        }
        m_dataHandler = dh ;
        m_bis = null ;
        m_contentFormat = DH_CONTENT ;
        if(m_parentMM != null)
            m_parentMM.setDirty(true) ;
    }

    /*
     * Returns the content as a stream. Data written to the output stream or
     * unpacked from a message is returned directly; String content is encoded
     * with the part's charset, byte[] content is wrapped, and anything else
     * is read through the DataHandler.
     */
    public InputStream getInputStream() throws JMSException
    {
	Object content ;

	// Content unpacked from a message is served from this single stream.
	if (m_bis != null)
	    return m_bis ;

        // User-written bytes are copied, so the returned stream does not see later writes.
        if( m_bos.size() > 0 )
        {
	    return new ByteArrayInputStream(m_bos.toByteArray()) ;
        }
	
	try
	{
	    switch(m_contentFormat)
	    {
		case BYTES_CONTENT :
		    return new ByteArrayInputStream(m_contentBytes) ;

		case DH_CONTENT :
		    break ;

		case OBJ_CONTENT :
		    // Object content is wrapped in a DataHandler so it takes the same conversion path as
		    // DH_CONTENT. This replaces any earlier handler.
		    m_dataHandler = new DataHandler(m_contentObj, getContentType()) ;
		    break ;

	        // Reached with the unset format 0 when nothing was written.
	        default :
		    return null ;
	    }

	    // If it's a file then getContent() throws UnsupportedDataTypeException.
            // Only call getContent() for non-File case...
            DataSource ds = m_dataHandler.getDataSource() ;
            if(ds != null && ds instanceof FileDataSource)
                content = null ;
            else
                content = m_dataHandler.getContent() ;

	    if( content != null && content instanceof String )
	    {
		// Strings go through encodeStringContent so the bytes match what marshalPart sends.
		byte[] ba = encodeStringContent( (String)content ) ;
		return new ByteArrayInputStream(ba) ;
	    }
	    else if( content != null && content instanceof byte[] )
		return new ByteArrayInputStream((byte[]) content) ;
	    else
		return m_dataHandler.getInputStream() ;
	}
	catch (IOException ie)
	{
	    throw JMSExceptionUtil.createJMSException(ie) ;
	}
    }

    public OutputStream getOutputStream() throws JMSException
    {
        // The live buffer is returned, not a copy. Anything written to it overrides content set
        // before or after.
        if( m_readOnly )
            throw new MessageNotWriteableException("") ;
	return m_bos ;
    }

    public Object getContent()
    {
	// The format flag picks the raw bytes over an older content object. An IOException from the
	// handler is reported as null content.
	if( m_contentFormat == BYTES_CONTENT )
	    return m_contentBytes ;
	else if( m_contentObj != null)
	    return m_contentObj ;
	else if( m_dataHandler != null)
	    try{
		return m_dataHandler.getContent() ;
	    }catch(IOException ie)
	    {
		return null ;
	    }
	else
	    return null ;
    }

    public byte[] getContentBytes()
    {
        if(m_contentBytes != null)
            return m_contentBytes ;
        Object content = getContent() ;
        if( content == null)
            return null ;
	else if( content instanceof byte[])
	    return (byte[]) content ;
	else if( content instanceof String)
        {
            try {
                return encodeStringContent( (String) content) ;
            }
            catch (UnsupportedEncodingException ue)
            {
                // If the charset header names an unknown encoding, the platform default is used
                // instead of failing.
                return ((String) content).getBytes() ;
            }
        }
	else
	    return null ;
    }

    public void setContent(Object obj, String mimeType) throws JMSException, MessageNotWriteableException
    {
	if(m_readOnly)
	    throw new MessageNotWriteableException("") ;
	this.m_contentObj = obj ;
	m_contentBytes = null ;
	m_bis = null ;

	// record the kind of content and its mime type in the header
	if( obj instanceof String ) 
	{
	    m_header.setXType(STRING_CONTENT_TYPE) ;
	}
	else if( obj instanceof byte[] ) 
	{
	    m_header.setXType(BYTES_CONTENT_TYPE) ;
	}
	else
	{
	    m_header.setXType(USER_CONTENT_TYPE) ;
	}
	m_header.setContentType(mimeType) ;
	m_contentFormat = OBJ_CONTENT ;
	if(m_parentMM != null)
	    m_parentMM.setDirty(true) ;
    }

    public void setContent(byte[] b) throws JMSException, MessageNotWriteableException
    {
        if( m_readOnly )
            throw new MessageNotWriteableException("") ;
	// The content type is left unchanged, and m_contentObj stays set. The format flag decides
	// which one is used.
	this.m_contentBytes = b ;
	m_bis = null ;
	m_header.setXType(BYTES_CONTENT_TYPE) ;
	m_contentFormat = BYTES_CONTENT ;
	if(m_parentMM != null)
	    m_parentMM.setDirty(true) ;
    }

    public String getContentId() 
    {
	return m_header.getContentId() ;
    }

    public void setContentId(String id) throws JMSException, MessageNotWriteableException
    {
	m_header.setContentId(id) ;
	if(m_parentMM != null)
	    m_parentMM.setDirty(true) ;
    }

    public void setContentType(String type) throws JMSException, MessageNotWriteableException
    {
        m_header.setContentType(type) ;
    }

    public String getContentType() 
    {
        return m_header.getContentType() ;
    }

    public Enumeration getHeaderFieldNames()
    {
        return m_header.getHeaderFieldNames();
    }

    public String getHeaderField(String name)
    {
        return m_header.getHeaderField(name) ;
    }

    public String getHeaderField(String name, String defaultValue)
    {
        return m_header.getHeaderField(name, defaultValue) ;
    }

    public void setHeaderField(String key, String value) throws JMSException, MessageNotWriteableException
    {
        m_header.setHeaderField(key, value);
	if(m_parentMM != null)
	    m_parentMM.setDirty(true) ;
    }

    public void removeHeaderField(String key) throws JMSException
    {
        m_header.removeHeaderField(key) ;
	if(m_parentMM != null)
	    m_parentMM.setDirty(true) ;
    }

    public void removeAllHeaders() throws JMSException
    {
        m_header.removeAllHeaders();
	if(m_parentMM != null)
	    m_parentMM.setDirty(true) ;
    }

    void marshalHeader(ObjectOutput out) throws JMSException
    {
        // Must run before the header is written, because encodeStringContent in marshalPart reads
        // the same header to choose the charset.
        addDefaultCharsetHeader() ;
        m_header.marshal(out) ;
    }

    /*
     * Writes the part data as a length followed by the bytes. Covers:
     *
     * 1. user set OutputStream
     * 2. Object obj + mimeType
     * 3. byte[] obj
     * 4. DataHandler obj
     *      --> getContent() to get obj + mimeType
     *      --> If can't cast obj to byte[]/String, then
     *          the DataHandler writes its data into the byte stream
     */
    void marshalPart(ObjectOutput out) throws JMSException
    {
        try
        {
            int length ;
	    byte[] ba  ;
	    // if there is user Output stream set
	    if( m_bos.size() > 0 )
	    {
	        // Each part is framed as an int length followed by that many bytes.
	        out.writeInt(m_bos.size()) ;
	        out.write(m_bos.toByteArray()) ;
	        return ;
	    }

            switch(m_contentFormat)
            {
                case DH_CONTENT :
                     // Handler content is converted below.
                     break ;

                case BYTES_CONTENT :
                     if(m_contentBytes == null)
	                 out.writeInt(0) ;
                     else
		     {
		         out.writeInt(m_contentBytes.length);
		         out.write(m_contentBytes);      
		     }
		     return ;

                case OBJ_CONTENT :
                     m_dataHandler = new DataHandler(m_contentObj, getContentType()) ;
                     break ;

                default :
		     // Only the unset format 0 reaches here. Existing bytes are written, otherwise a zero
		     // length.
		     if(m_contentBytes != null)
		     {
			length = m_contentBytes.length ;
			out.writeInt(length) ;
			if(length > 0)
                            out.write(m_contentBytes) ;
                     }
		     else
			out.writeInt(0) ;
			
		     return ;
            }

	    Object content = null ;
            // If the DataHandler was created using a FileDataSource, then getContent on the DH will
            // throw a UnsupportedDataTypeException.  For this case, set content to null
            DataSource ds = m_dataHandler.getDataSource() ;
            if(ds != null && ds instanceof FileDataSource)
                content = null ;
            else
            {
                // For the DataHandler case, DH.getContent will return a correct java.* type object
                // or a InputStream. If it is a java.* type object, then marshal the data into Message
                content = m_dataHandler.getContent() ;

                // A handler with no content is written as an empty part.
                if( content == null )
                {
                    out.writeInt(0) ;
                    return ;
                }
            }

            if( content != null && content instanceof String )
            {
                ba = encodeStringContent( (String)content ) ;
                out.writeInt(ba.length) ;
                out.write(ba) ;
            }
            else if( content != null && content instanceof byte[] )
            {
                ba = (byte[]) content ;
                out.writeInt(ba.length) ;
                out.write(ba) ;
            }
            else
            {
              // Neither String nor byte[], so the handler serializes itself, into a buffer of its
              // own so the next marshal serializes the current content again.
              ByteArrayOutputStream bos = new ByteArrayOutputStream() ;
              m_dataHandler.writeTo(bos);
              out.writeInt(bos.size()) ;
              out.write(bos.toByteArray()) ;
              if(MM_DEBUG)
                System.out.println("marshal out DH size  = " + bos.size()) ;
            }
        }
        catch (IOException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }


    /**
    * If the user wants us to, we automatically add the character encoding
    * header to the multipart message. Once added, the header then gets
    * included in the inner SubPart
    **/
    private final void addDefaultCharsetHeader() throws JMSException
    {
	if(AUTO_ADD_CHARSET && DEF_CHARSET != null)
	{
	    Object content = getContent() ;
	    if(content != null && content instanceof String)
	    {
		if( m_header.getHeaderField(TypeConstants.HEADER_STRING_TYPE_CHARSET) == null)
		    m_header.setHeaderField(TypeConstants.HEADER_STRING_TYPE_CHARSET,
						    DEF_CHARSET) ;
	    }
	}
    }


    /**
    * This is the 'main' string encoding routine. Here, the 'encoding strategy' is defined
    **/
    private final byte[] encodeStringContent(String data) throws UnsupportedEncodingException
    {

	// Charset order: the explicit header, then DEF_CHARSET only when auto-add is on, then the
	// platform default. With auto-add on, marshalHeader has usually stored DEF_CHARSET already.
	// The second branch covers paths that encode without marshalling, such as getInputStream.
	String charset = m_header.getHeaderField(TypeConstants.HEADER_STRING_TYPE_CHARSET) ;
	if(charset != null)
	    return data.getBytes(charset) ;
	else if(AUTO_ADD_CHARSET && DEF_CHARSET != null)
	    return data.getBytes(DEF_CHARSET) ;

	return data.getBytes();
    }

    /**
    * This is the 'main' decoding routine. Here, the 'decoding strategy' is defined
    **/
    private final String decodeStringContent(byte[] data) throws UnsupportedEncodingException
    {
	// Reads the same header as encodeStringContent. Without it the platform default is used, never
	// DEF_CHARSET.
	String charset = m_header.getHeaderField(TypeConstants.HEADER_STRING_TYPE_CHARSET) ;
	if(charset != null)
	    return new String(data, charset) ;
	return new String(data) ;
    }

    void unpackHeader(ObjectInput in) throws JMSException
    {
        m_header.unpack(in) ;
    }

    /**
     * Call after unpackHeader, because the unpacked X-type decides whether the bytes are decoded
     * into a String.
     */
    void unpackContent(ObjectInput in) throws JMSException
    {
        try
        {
            int length = in.readInt();
	    m_contentBytes = readContentBytes(in, length) ;


            if( STRING_CONTENT_TYPE.equals(getXType()))
            {
                internalSetContent(decodeStringContent(m_contentBytes)) ;
            } else {
        	    internalSetContent(m_contentBytes) ;
	    }
            
	    // After this, getInputStream returns the raw received bytes, even for String content.
	    m_bis = new ByteArrayInputStream(m_contentBytes) ;
        }
        catch (IOException e)
        {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    /**
     * Reads at most 8192 bytes at a time, so a large length only costs memory as data actually
     * arrives. For example, length 20000 is read as 8192 + 8192 + 3616. A negative length or an
     * early end of stream throws IOException.
     */
    private static byte[] readContentBytes(ObjectInput in, int length) throws IOException
    {
        if(length < 0)
            throw new IOException("Invalid part length: " + length) ;
        int chunk = Math.min(length, 8192) ;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(chunk) ;
        byte[] buf = new byte[chunk] ;
        int remaining = length ;
        while(remaining > 0)
        {
            int n = in.read(buf, 0, Math.min(remaining, buf.length)) ;
            if(n < 0)
                throw new EOFException() ;
            bos.write(buf, 0, n) ;
            remaining -= n ;
        }
        return bos.toByteArray() ;
    }

    void setReadOnly(boolean enable)
    {
        m_readOnly = enable ;
        // The header gets the same flag, so header setters follow the part's read-only state.
        m_header.setReadOnly(enable) ;
    }


    void setHeader(Header header)
    {
        m_header = header ;
    }

    public boolean isMessagePart()
    {
	return m_header.isSonicmqMessageType() ;
    }

    public Object clone()
    {
	try
	{
  	    Part newPart = (Part) super.clone();
	    // The header and output buffer are copied so edits to the clone stay off this part.
	    // Content objects, byte arrays, the handler, m_bis and m_parentMM are shared.
	    newPart.m_header = (Header) m_header.clone() ;
	    newPart.m_header.setParentPart(newPart) ;

	    // must clone the outputstream
	    newPart.m_bos = new ByteArrayOutputStream() ;
            if (this.m_bos.size() > 0)
                newPart.m_bos.write(this.m_bos.toByteArray());

	    return newPart ;
	}
	catch (IOException ioe)
	{
	    // should never get here
	    throw new InternalError(ioe.getMessage()) ;
	    
	}
	catch (CloneNotSupportedException cne)
	{
	    // should never get here
	    throw new InternalError(cne.getMessage()) ;
	    
	}
    }

    String getXType()
    {
	return m_header.getXType() ;
    }

    boolean isContentIdAlreadyExist(String contentId)
    {
	if(m_parentMM == null)
	    return false ;
	Part part ;
	try {
            part = (Part) m_parentMM.getPart(contentId) ;
        }catch (JMSException je)
	{
	    // A lookup failure is treated as the id not existing.
	    return false ;
	}
	if( part != null)
	    return true ;
	return false ;
    }

    MultipartMessage getParentMM()
    {
        return m_parentMM ;
    }

    void setParentMM(MultipartMessage parentMM)
    {
	m_parentMM = parentMM ;
    }

    /**
     * Unlike setContent, this skips the read-only check, header updates and dirty marking. It is
     * used when rebuilding content from received bytes.
     */
    protected void internalSetContent(Object obj)
    {
         m_contentObj = obj ;
	 if( obj instanceof byte[] )
	 {
	     m_contentFormat = BYTES_CONTENT ;
	     byte[] b = (byte[]) obj ;
	     if(MM_DEBUG)
                System.out.println("unpack get an obj of byte[] size  = " + b.length) ;
	 }
	 else
	    m_contentFormat = OBJ_CONTENT ;
    }
}
