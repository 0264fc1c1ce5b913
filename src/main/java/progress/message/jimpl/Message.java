package progress.message.jimpl;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import progress.message.jimpl.xmessage.MultipartMessage;
import progress.message.jimpl.xmessage.XMLMessage;
import progress.message.zclient.Envelope;

/**
 * A JMS message with no body of its own, and the base of every message kind: it keeps the JMS
 * header fields and properties, and the envelope that holds the body, its type and the wire frame.
 */
public class Message implements javax.jms.Message, Cloneable
{
    /** Body types held in the envelope, telling createMessage which kind to build. */
    protected static final short MESSAGE_BODY_TYPE = 0 ;
    /**
     * createMessage switches on these values as read back from the frame, so each must stay
     * distinct and the same on both ends.
     */
    protected static final short TEXT_BODY_TYPE = 3 ;
    protected static final short XML_BODY_TYPE = 7 ;

    protected Envelope m_zenvelope ;
    protected boolean m_bodyReadOnly = false ;
    private boolean m_propertiesReadOnly = false ;
    private Hashtable m_properties = new Hashtable() ;

    private String m_correlationId ;
    private int m_deliveryMode = DEFAULT_DELIVERY_MODE ;
    private Destination m_destination ;
    private long m_expiration ;
    private String m_messageId ;
    private int m_priority = DEFAULT_PRIORITY ;
    private boolean m_redelivered ;
    private Destination m_replyTo ;
    private long m_timestamp ;
    private String m_type ;

    public Message()
    {
        m_zenvelope = new Envelope(new progress.message.zclient.Message(null)) ;
        // Subclass constructors run after this and overwrite the body type with their own.
        m_zenvelope.setBodyType(MESSAGE_BODY_TYPE) ;
    }

    public Message(Envelope envelope)
    {
        // The envelope is taken as is, body type included; nothing here sets or checks it.
        m_zenvelope = envelope ;
    }

    /**
     * Builds the kind of message the envelope holds. MultipartMessage is the only kind that sets
     * an extended type; the others are told apart by body type.
     */
    public static Message createMessage(Envelope envelope) throws JMSException
    {
        // The extended type is checked before the body type, so a MultipartMessage is built
        // whatever body type the envelope carries.
        if (envelope.getExtendedType() != null)
            return new MultipartMessage(envelope) ;
        switch (envelope.getBodyType())
        {
            case XML_BODY_TYPE :
                return new XMLMessage(envelope) ;
            case TEXT_BODY_TYPE :
                return new TextMessage(envelope) ;
            // An unknown body type gives a plain Message, not an error.
            default :
                return new Message(envelope) ;
        }
    }

    public Envelope getEnvelope()
    {
        return m_zenvelope ;
    }

    public String getExtendedType()
    {
        return m_zenvelope.getExtendedType() ;
    }

    protected void setExtendedType(String extendedType)
    {
        m_zenvelope.setExtendedType(extendedType) ;
    }

    /** The live property table, name to value. */
    public Hashtable getProperties()
    {
        // Changes made through this table skip setObjectProperty's read-only and type checks.
        return m_properties ;
    }

    public void setPropertiesReadOnly(boolean readOnly)
    {
        m_propertiesReadOnly = readOnly ;
    }

    public void setBodyReadOnly(boolean readOnly)
    {
        m_bodyReadOnly = readOnly ;
    }

    public boolean isBodyReadOnly()
    {
        return m_bodyReadOnly ;
    }

    /**
     * Writes any state held outside the body into the body. A message with no body has none.
     */
    public void marshal() throws JMSException
    {
    }

    public int getBodySize() throws JMSException
    {
        return m_zenvelope.getMessage().cap() ;
    }

    /** Empties the body and makes it writable. */
    public void clearBody() throws JMSException
    {
        // Properties keep their values and their read-only state.
        m_zenvelope.getMessage().setBody(null) ;
        m_bodyReadOnly = false ;
    }

    public Object clone()
    {
        return copy() ;
    }

    public Object protectedClone()
    {
        return copy() ;
    }

    /**
     * A copy with its own envelope, body and properties. The body is marshalled first, so state
     * held outside it goes along.
     */
    private Message copy()
    {
        try
        {
            marshal() ;
            // super.clone shares every field; the envelope and property table are then cloned so
            // changes to the copy stay off the original. Destinations stay shared.
            Message m = (Message) super.clone() ;
            m.m_zenvelope = (Envelope) m_zenvelope.clone() ;
            m.m_properties = (Hashtable) m_properties.clone() ;
            return m ;
        }
        catch (JMSException e)
        {
            // clone cannot throw JMSException, so a failed marshal becomes an unchecked exception.
            throw new IllegalStateException("The message body could not be marshalled for the copy", e) ;
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen, this class implements Cloneable.
            throw new InternalError(e.getMessage()) ;
        }
    }

    // JMS header fields

    public String getJMSMessageID() throws JMSException { return m_messageId ; }
    public void setJMSMessageID(String id) throws JMSException { m_messageId = id ; }
    public long getJMSTimestamp() throws JMSException { return m_timestamp ; }
    public void setJMSTimestamp(long timestamp) throws JMSException { m_timestamp = timestamp ; }
    public String getJMSCorrelationID() throws JMSException { return m_correlationId ; }
    public void setJMSCorrelationID(String correlationId) throws JMSException { m_correlationId = correlationId ; }
    public Destination getJMSReplyTo() throws JMSException { return m_replyTo ; }
    public void setJMSReplyTo(Destination replyTo) throws JMSException { m_replyTo = replyTo ; }
    public Destination getJMSDestination() throws JMSException { return m_destination ; }
    public void setJMSDestination(Destination destination) throws JMSException { m_destination = destination ; }
    public int getJMSDeliveryMode() throws JMSException { return m_deliveryMode ; }
    public void setJMSDeliveryMode(int deliveryMode) throws JMSException { m_deliveryMode = deliveryMode ; }
    public boolean getJMSRedelivered() throws JMSException { return m_redelivered ; }
    public void setJMSRedelivered(boolean redelivered) throws JMSException { m_redelivered = redelivered ; }
    public String getJMSType() throws JMSException { return m_type ; }
    public void setJMSType(String type) throws JMSException { m_type = type ; }
    public long getJMSExpiration() throws JMSException { return m_expiration ; }
    public void setJMSExpiration(long expiration) throws JMSException { m_expiration = expiration ; }
    public int getJMSPriority() throws JMSException { return m_priority ; }
    public void setJMSPriority(int priority) throws JMSException { m_priority = priority ; }

    /**
     * Sets the redelivered flag from a received copy of the message.
     * @param fromReceived true when the value is read back from a sent message
     */
    public void setJMSRedelivered(boolean redelivered, boolean fromReceived)
    {
        // fromReceived is ignored; the flag is set the same either way.
        m_redelivered = redelivered ;
    }

    /** The bytes are kept one char each, so they come back as set. */
    public byte[] getJMSCorrelationIDAsBytes()
    {
        // ISO-8859-1 maps each byte 0 to 255 to the char of the same value and back, so 0xFF
        // returns as 0xFF. A String id with a char above U+00FF comes back as '?'.
        return (m_correlationId == null) ? null : m_correlationId.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1) ;
    }

    public void setJMSCorrelationIDAsBytes(byte[] correlationId)
    {
        m_correlationId = (correlationId == null) ? null : new String(correlationId, java.nio.charset.StandardCharsets.ISO_8859_1) ;
    }

    /** Nothing to acknowledge: this library receives through no session. */
    public void acknowledge()
    {
    }

    // Properties. Reads convert as JMS allows: to a wider number, or from a String.

    public void clearProperties()
    {
        // Clearing also makes the properties writable again.
        m_properties.clear() ;
        m_propertiesReadOnly = false ;
    }

    public boolean propertyExists(String name)
    {
        return m_properties.containsKey(name) ;
    }

    public Enumeration getPropertyNames()
    {
        return m_properties.keys() ;
    }

    public Object getObjectProperty(String name)
    {
        // Null for a missing name.
        return m_properties.get(name) ;
    }

    public String getStringProperty(String name)
    {
        Object o = m_properties.get(name) ;
        // Any stored type comes back as its toString; a missing name gives null.
        return (o == null) ? null : o.toString() ;
    }

    public boolean getBooleanProperty(String name) throws JMSException
    {
        Object o = m_properties.get(name) ;
        // A missing name parses null, which Boolean.parseBoolean reads as false.
        return (o instanceof Boolean) ? ((Boolean) o).booleanValue() : Boolean.parseBoolean(stringValue(o)) ;
    }

    public byte getByteProperty(String name) throws JMSException
    {
        Object o = m_properties.get(name) ;
        // A missing name or a String out of range, such as "300", throws NumberFormatException,
        // not a JMSException.
        return (o instanceof Byte) ? ((Byte) o).byteValue() : Byte.parseByte(stringValue(o)) ;
    }

    public short getShortProperty(String name) throws JMSException
    {
        Object o = m_properties.get(name) ;
        // Only Byte and Short widen to short; a stored Integer 5 read here throws
        // MessageFormatException.
        return (o instanceof Byte || o instanceof Short) ? ((Number) o).shortValue() : Short.parseShort(stringValue(o)) ;
    }

    public int getIntProperty(String name) throws JMSException
    {
        Object o = m_properties.get(name) ;
        if (o instanceof Byte || o instanceof Short || o instanceof Integer)
            return ((Number) o).intValue() ;
        return Integer.parseInt(stringValue(o)) ;
    }

    public long getLongProperty(String name) throws JMSException
    {
        Object o = m_properties.get(name) ;
        if (o instanceof Byte || o instanceof Short || o instanceof Integer || o instanceof Long)
            return ((Number) o).longValue() ;
        return Long.parseLong(stringValue(o)) ;
    }

    public float getFloatProperty(String name) throws JMSException
    {
        Object o = m_properties.get(name) ;
        // Only Float is read directly; a stored Double throws MessageFormatException. A missing
        // name makes Float.parseFloat throw NullPointerException.
        return (o instanceof Float) ? ((Float) o).floatValue() : Float.parseFloat(stringValue(o)) ;
    }

    public double getDoubleProperty(String name) throws JMSException
    {
        Object o = m_properties.get(name) ;
        // Float widens exactly, so 0.1f reads back as 0.10000000149011612. A missing name makes
        // parseDouble throw NullPointerException.
        if (o instanceof Float || o instanceof Double)
            return ((Number) o).doubleValue() ;
        return Double.parseDouble(stringValue(o)) ;
    }

    /** A String or missing value goes on to the parse; any other type can't be read as asked. */
    private static String stringValue(Object o) throws MessageFormatException
    {
        // A missing value returns null, which each caller's parse handles in its own way.
        if (o == null || o instanceof String)
            return (String) o ;
        throw new MessageFormatException("A property of type " + o.getClass().getName() + " cannot be read as asked") ;
    }

    public void setBooleanProperty(String name, boolean value) throws JMSException { setObjectProperty(name, Boolean.valueOf(value)) ; }
    public void setByteProperty(String name, byte value) throws JMSException { setObjectProperty(name, Byte.valueOf(value)) ; }
    public void setShortProperty(String name, short value) throws JMSException { setObjectProperty(name, Short.valueOf(value)) ; }
    public void setIntProperty(String name, int value) throws JMSException { setObjectProperty(name, Integer.valueOf(value)) ; }
    public void setLongProperty(String name, long value) throws JMSException { setObjectProperty(name, Long.valueOf(value)) ; }
    public void setFloatProperty(String name, float value) throws JMSException { setObjectProperty(name, Float.valueOf(value)) ; }
    public void setDoubleProperty(String name, double value) throws JMSException { setObjectProperty(name, Double.valueOf(value)) ; }
    public void setStringProperty(String name, String value) throws JMSException { setObjectProperty(name, value) ; }

    /**
     * Takes only the primitive wrappers and String, as JMS allows.
     */
    public void setObjectProperty(String name, Object value) throws JMSException
    {
        // The read-only check runs first, so a read-only message reports
        // MessageNotWriteableException even for a value of the wrong type.
        if (m_propertiesReadOnly)
            throw new MessageNotWriteableException("The message properties are read-only") ;
        // A null value fails here, so null never reaches the Hashtable.
        if (!(value instanceof String || value instanceof Boolean || value instanceof Byte
              || value instanceof Short || value instanceof Integer || value instanceof Long
              || value instanceof Float || value instanceof Double))
            throw new MessageFormatException("A property cannot hold a value of " + (value == null ? "null" : value.getClass().getName())) ;
        // A null name throws NullPointerException from Hashtable.
        m_properties.put(name, value) ;
    }
}
