package progress.message.jimpl.xmessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import progress.message.client.prAccessor;
import progress.message.jimpl.JMSExceptionUtil;

/**
 *  A SonicMQ Message Header object represents a JMS Part Header.  This object
 *    contains Message Headers for each MessagePart in a MultiPartMessage.
 */

public class Header implements progress.message.jclient.Header, Cloneable {

    // The mime and extended mime types associated with this part
    private String m_contentType;
    private String m_contentId;

    // The message header fields
    private Hashtable m_fields = new Hashtable();

    // Is this header  read only?
    private boolean m_readOnly = false;

    // The extended content type. When marshalled it is written into the
    // field map under the CONTENT_XTYPE field name.
    private String m_contentXType;

    // Used for dirty notification
    private Part m_parentPart;

    /**
     *  Constructs a Header
     */
    Header() {
    }

    /**
     * Constructs a Header with the specified contentType.
     */
    Header(String contentType) {
        m_contentType = contentType;
    }

    /**
     * Constructs a Header with the specified contentType and
     * contentId and XType.
     */
    Header(String contentType, String contentId, String xtype) {
        m_contentType = contentType;
        m_contentId = contentId;
        m_contentXType = xtype;
    }

    /**
     * Retrieves the mime type content-id for this Header
     * @return String Part content id.
     */

    public String getContentId() {
        return m_contentId;
    }

    /**
     * Sets the mime type content-id for this Header.
     * @param contentId Part content id.
     */
    public void setContentId(String contentId)
        throws JMSException, MessageNotWriteableException {

        if (m_readOnly) {
            throw new MessageNotWriteableException("");
        }
        // The duplicate check is made by the parent part; a header with no parent accepts any id.
        if (isContentIdAlreadyExist(contentId)) {
            throw JMSExceptionUtil.createJMSException(prAccessor.getString("CID_ALREADY_EXISTS"), null);
        } else {
            m_contentId = contentId;
            // The dirty flag is raised only when the header has a parent part and that part's
            // getParentMM() is non-null; otherwise the change is kept without notification.
            if (m_parentPart != null) {
                if (m_parentPart.getParentMM() != null) {
                    m_parentPart.getParentMM().setDirty(true);
                }
            }
        }
    }

    /**
     * Sets the mime content type for this Header.
     */

    public void setContentType(String contentType) throws JMSException, MessageNotWriteableException {
        if (m_readOnly) {
            throw new MessageNotWriteableException("");
        }
        m_contentType = contentType;

        // Part header is changed, so parent part has to be dirty
        if (m_parentPart != null) {
            if (m_parentPart.getParentMM() != null) {
                m_parentPart.getParentMM().setDirty(true);
            }
        }
    }

    /**
     * Returns the mime content type for this MessagePart Header.
     */

    public String getContentType() {
        return m_contentType;
    }

    /**
     * Retrieves the Message Headers. Clients may use this method to retrieve
     *   all the Headers that have been set.
     * @return Enumeration an enumeration of all the names of Header entries.
     */

    public Enumeration getHeaderFieldNames() {
        return m_fields.keys();
    }

    /**
     * Retrieve an Header field.  If the specified header value is not
     *   set, null is returned. 
     *
     * @param name The name of the Header to retrieve.
     * @return String The Header value.  If the value is not set, return
     *      null.
     */

    public String getHeaderField(String name) {
        return getHeaderField(name, null);
    }


    /**
     * Retrieve an Header field. If the specified header value is not
     *   set, the default value provided is returned.
     *
     * @param name  The name of the header to retrieve.
     * @param defaultValue  The default value to return if header is not set.
     */

    public String getHeaderField(String name, String defaultValue) {
        Object o = m_fields.get(name);
        if (o == null) {
            return defaultValue;
        } else if (o instanceof String) {
            return (String)o;
        } else {
            return null;
        }
    }

    /**
     * Set an Header field.
     */

    public void setHeaderField(String name, String value) throws JMSException {
        if (m_readOnly) {
            throw new MessageNotWriteableException(prAccessor.getString(
                "MSG_PROPS_READ_ONLY"));
        }

        // A null value deletes the field. The parent is still marked dirty even when nothing was
        // stored or removed.
        if  (value  == null) {
            if ( m_fields.get(name) != null) {
                m_fields.remove(name);
            }
        } else {
            m_fields.put(name,value);
        }

        // Part header is changed, so parent part has to be dirty
        if (m_parentPart != null) {
            if (m_parentPart.getParentMM() != null) {
                m_parentPart.getParentMM().setDirty(true);
            }
        }
    }

    /**
     * Remove an Header field
     */

    public void removeHeaderField(String name) throws JMSException {
        if (m_readOnly) {
            throw new MessageNotWriteableException(prAccessor.getString(
                "MSG_PROPS_READ_ONLY"));
        }

        m_fields.remove(name);

        // Part header is changed, so parent part has to be dirty
        if (m_parentPart != null) {
            if (m_parentPart.getParentMM() != null) {
                m_parentPart.getParentMM().setDirty(true);
            }
        }
    }

    /**
     * Remove all Header fields.
     */

    public void removeAllHeaders() throws JMSException {
        if (m_readOnly) {
            throw new MessageNotWriteableException(prAccessor.getString(
                "MSG_PROPS_READ_ONLY"));
        }
        m_fields.clear(); 

        // Part header is changed, so parent part has to be dirty
        if (m_parentPart != null) {
            if (m_parentPart.getParentMM() != null) {
                m_parentPart.getParentMM().setDirty(true);
            }
        }
    }

    /**
     *  Marshall the header to the ObjectOutput Stream
     *  @param out the ObjectOutput Stream to write the header to
     */
    void marshal(ObjectOutput out) throws JMSException {
        try  {
            // set the m_contentType into the m_fields table
            if (m_contentType != null) {
                // These puts write into m_fields itself, so after a marshal the three reserved
                // names stay in the field map and are returned by getHeaderFieldNames and
                // getHeaderField. A later setContentType(null) or setContentId(null) does not
                // remove the stored entry.
                m_fields.put("CONTENT_TYPE", m_contentType);
            }
            // set the m_contentId into the m_fields table
            if (m_contentId != null) {
                m_fields.put("CONTENT_ID",m_contentId);
            }

            // set the m_contentXType into the m_fields table
            if (m_contentXType != null) {
                m_fields.put("CONTENT_XTYPE",m_contentXType);
            }
            // marshall all the elements of m_fields
            out.writeInt(m_fields.size());
            Enumeration fieldnames = m_fields.keys();
            String name = null;
            while (fieldnames.hasMoreElements()) {
                name = (String) fieldnames.nextElement();
                out.writeUTF(name);
                // Every value is cast to String. setHeaderField only stores Strings and never
                // null, since a null value removes the entry. writeUTF throws an IOException for
                // strings over 65535 encoded bytes, which surfaces as a JMSException.
                out.writeUTF((String)m_fields.get(name));
            }
        } catch (IOException ioe) {
            throw  JMSExceptionUtil.createJMSException(ioe);
        }
    }

    /**
     *  Unpack the header from the ObjectInput Stream
     *  @param in the ObjectInput Stream to unpack  header out of
     */
    void unpack(ObjectInput in) throws JMSException {
        try {
            // A zero or negative count reads no pairs.
            int numberofelements = in.readInt();
            String name = null;
            String value = null;
            for (int i = 0; i < numberofelements;i++) {
                name = in.readUTF();
                value = in.readUTF();
                // set the content_type into m_contentType field
                if (name.equals("CONTENT_TYPE")) {
                    m_contentType = value;
                } else if (name.equals("CONTENT_ID")) {
                    // set the content id of the Part
                    m_contentId = value;
                } else if (name.equals("CONTENT_XTYPE")) {
                    // set the content XType of the Part
                    m_contentXType = value; 
                } else {
                    // set all the other elements into m_fields
                    m_fields.put(name,value);
                }
            }
        } catch (IOException ioe) {
            throw  JMSExceptionUtil.createJMSException(ioe);
        }
    }

    /**
     * Only this flag gates the public setters. setXType and setParentPart ignore it and never mark
     * the parent dirty.
     */
    void setReadOnly(boolean value) {
        m_readOnly = value;
    }

    /**
     *  Is this part a SonicMQ content type?
     */

    boolean isSonicmqMessageType() {

        if (m_contentType == null) return false;

        // Matches are exact and case-sensitive, so a type carrying parameters such as ";
        // charset=..." is not recognised.
        if (! (m_contentType.equals(TypeConstants.BASE_MESSAGE_TYPE) ||
               m_contentType.equals(TypeConstants.BYTES_MESSAGE_TYPE) ||
               m_contentType.equals(TypeConstants.MAP_MESSAGE_TYPE) ||
               m_contentType.equals(TypeConstants.OBJECT_MESSAGE_TYPE) ||
               m_contentType.equals(TypeConstants.STREAM_MESSAGE_TYPE) ||
               m_contentType.equals(TypeConstants.TEXT_MESSAGE_TYPE) ||
               m_contentType.equals(TypeConstants.XML_MESSAGE_TYPE) ||
               m_contentType.equals(TypeConstants.MULTIPART_MESSAGE_TYPE)) ) {
            return false;
        }

        return true;
    }

    /**
     * Clones the header, giving the clone its own copy of the header fields.
     */
    public Object clone() {
        try {
            Header cloned = (Header) super.clone();
            // super.clone copies references, so the clone keeps the same m_parentPart. Its dirty
            // notifications and duplicate-id checks go to the original's part until setParentPart
            // is called. Only the field map is copied; its String keys and values are shared.
            cloned.m_fields = (Hashtable) m_fields.clone();
            return cloned;

        } catch (CloneNotSupportedException e) {
           // Cannot happen, this class implements Cloneable.
           throw new InternalError(e.getMessage());
        }
    }

    // smq internals

    // get the extended content type of this part

    String getXType() {
        return m_contentXType; 
    }

    /**
     * set the XType of the messagePart.
     */
    void setXType(String xtype) {
        m_contentXType  = xtype;
    }

    /** Get the parent Part object */
    Part getParentPart() {
        return m_parentPart;
    }

    /** Set the parent Part object */ 
    void setParentPart(Part parentPart) {
        m_parentPart = parentPart;
    }

    private boolean isContentIdAlreadyExist(String contentId) {
        if (m_parentPart == null) return false;
        return m_parentPart.isContentIdAlreadyExist(contentId);
    }
}
