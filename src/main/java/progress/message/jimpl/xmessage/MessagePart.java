package progress.message.jimpl.xmessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;

import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Message;
import progress.message.jimpl.Topic;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.TypedInputStream;
import progress.message.util.TypedOutputStream;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.Envelope;

/**
 * MessagePart is used to read and write JMS and SMQ Messages to MultiPartMessages.
 * <p>
 * Package private.
 */

class MessagePart extends Part implements progress.message.jclient.MessagePart {

    // The message object.
    private Message m_message;

    MessagePart() {
        super();
    }

    /**
     * Constructor
     * @param m a Message
     * @param contentId the content id of this part.
     */

    MessagePart(javax.jms.Message m, String contentId) throws JMSException {
        super(m, contentId);
        m_message = (Message) m;
    }

    /**
     * Marshall the message into the buffer.
     */
    void marshalMessage() throws JMSException {

        doMarshalIfNecessary();

        // write the Mgram into the output stream
        writeMgram(getOutputStream());
    }

    /**
     * Write Message mgram into an OutputStream
     */
    void writeMgram(OutputStream out) throws JMSException {
        try {
            // write the Mgram into the output stream
            Envelope envelope = m_message.getEnvelope();
            // The envelope is synced before its mgram is fetched, and the mgram is synced before
            // any bytes are written.
            envelope.setNonSecure();
            envelope.syncEnvelopeData();
            IMgram mgram = envelope.getMgram();
            mgram.sync();
            mgram.writeMgramToStream(out);
        } catch (IOException ioe) {
            throw JMSExceptionUtil.createJMSException(ioe);
        }
    }

    /**
     * Build a message from the inputStream.
     */
    void unpackMessage() throws JMSException {
        m_message = readMgram(getInputStream());
    }

    /**
     * Reads Mgram from the given InputStream and creates a message
     * object.
     */
    Message readMgram(InputStream in) throws JMSException {
        Message message = null;
        try {
            // read the message out of the  input stream
            IMgram mgram = MgramFactory.getMgramFactory().createMgram(in);
            Envelope envelope = new Envelope(mgram, false, null, null);
            envelope.setNonSecure();
            message = Message.createMessage(envelope);

            // set readonly status
            message.setPropertiesReadOnly(true);
            message.setBodyReadOnly(true);

        } catch (EMgramFormatError emfe) {
            throw  JMSExceptionUtil.createJMSException(emfe);
        } catch (IOException ioe) {
            throw  JMSExceptionUtil.createJMSException(ioe);
        }
        return message;
    }

    /** Get the unpackaged message */
    public javax.jms.Message getMessage() {
        return m_message;
    }

    /**
     * The clone operation copies this part and gives the copy its own
     * clone of the message.
     */
    public Object clone() {
        MessagePart cloned = (MessagePart) super.clone();

        // m_message must be set before cloning. A part built with the no-arg constructor and not
        // yet unpacked throws NullPointerException here.
        cloned.m_message = (Message) m_message.protectedClone();
         
        return cloned;
    }

    /*
     * InternalMethods
     */


    private void doMarshalIfNecessary() throws JMSException {
        // if the message body has not been set yet, marshal the message
        // so that the body is available
        try {
            byte[] body = m_message.getEnvelope().getMessage().getBody();
            // A null or empty body is taken to mean the message has not been marshalled yet, so a
            // message whose marshalled body is empty is marshalled again on every call. Any
            // exception, runtime ones included, becomes a JMSException.
            if (body == null || body.length == 0) {
                m_message.marshal();
            }
        } catch (Exception e) {
            throw JMSExceptionUtil.createJMSException(e);
        }
    }

    void marshalMessage(ObjectOutput out) throws JMSException {

        // unpackMessage(ObjectInput) reads this record back in the same order: a short body type,
        // an extended type string ("" when none), an int body length followed by the bytes, an int
        // header count with name/object pairs, and an int property count with name/object pairs.
        try {

            setReadOnly(false);

            // wrap a TypedOutputStream around the output buffer
            TypedOutputStream os =
                new TypedOutputStream(new DataOutputStream(getOutputStream()));

            // do this prior to writing out the envelope in case memory is
            // not already marshalled into mgram
            doMarshalIfNecessary();

            // get the Envelope
            Envelope envelope = m_message.getEnvelope();

            // write the message type
            os.writeShort(envelope.getBodyType());

            // write the extended type of the message
            String extendedType = "";
            if (m_message.getExtendedType() != null) {
                extendedType = m_message.getExtendedType();
            }
            os.writeString(extendedType);

            // write out the message body
            byte[] msgbody = envelope.getMessage().getBody();
            // A null body and an empty body are both written as length 0, and unpackMessage turns
            // length 0 back into a null body.
            if (msgbody == null) {
                os.writeInt(0);
            } else {
                os.writeInt(msgbody.length);
                if (msgbody.length > 0) {
                    os.writeBytes(msgbody);
                }
            }

            // write out the headers
            Hashtable headers = buildJMSHeaders(m_message);
            int size = (headers == null) ? 0 : headers.size();
            os.writeInt(size);
            if (size > 0) {
                Enumeration names = headers.keys();
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    os.writeString(name);
                    os.writeObject(headers.get(name));
                }
            }

            // write out the properties
            Hashtable properties = m_message.getProperties();
            size = (properties == null) ? 0 : properties.size();
            os.writeInt(size);
            if (size > 0) {
                Enumeration names = properties.keys();
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    os.writeString(name);
                    os.writeObject(properties.get(name));
                }
            }

        } catch (IOException ioe) {
            throw  JMSExceptionUtil.createJMSException(ioe);
        }
    }

    void unpackMessage(ObjectInput in) throws JMSException {

        try {

            // wrap a TypedInputStream around the input buffer
            TypedInputStream is =
                new TypedInputStream(new DataInputStream(getInputStream()));

            // read the message type
            short type = is.readShort();

            // read the extended message type
            String extendedType = is.readString();

            // read the message body
            int bodylength = is.readInt();
            byte[] body = null;
            // A zero or negative length leaves the body null and reads no bytes.
            if (bodylength > 0) {
                body = new byte[ bodylength];
                is.readBytes(body);
            }

            // create the envelope and set the type
            Envelope envelope = new Envelope(new progress.message.zclient.Message(body));
            envelope.setBodyType(type);
            // An empty string stands for "no extended type", so an extended type of "" is not
            // restored.
            if (!extendedType.equals("")) {
                envelope.setExtendedType(extendedType);
            }

            // create the message from the envelope
            m_message = Message.createMessage(envelope);
            // read headers and set
            int nHeaders =  is.readInt();
            if (nHeaders > 0) {
                setJMSHeaders(nHeaders, is);
            }

            // read properties and set
            int nProperties =  is.readInt();
            if (nProperties > 0) {
                setProperties(nProperties, is);
            }

            // set the message as the content of this part
            internalSetContent(m_message);

            // Headers and properties are set first, while the new message is still writable; only
            // then is its read-only state taken from this part's m_readOnly. readMgram instead
            // always makes the message read-only.
            m_message.setPropertiesReadOnly(m_readOnly);
            m_message.setBodyReadOnly(m_readOnly);

        } catch (IOException ioe) {
            throw  JMSExceptionUtil.createJMSException(ioe);
        }
    }

    // create hashtable of JMS headers from message
    Hashtable buildJMSHeaders(Message m) throws JMSException {
        if (m == null) {
            return null;
        }
        // Delivery mode, expiration, priority, redelivered and timestamp are always present.
        // Correlation id, destination, message id, reply-to and type are written only when
        // non-null.
        Hashtable headers = new Hashtable();
        try {

            // get the CorrelationID
            if (m.getJMSCorrelationID() != null) {
                headers.put("JMSCorrelationID", m.getJMSCorrelationID());
            }

            // get the deliveryMode
            headers. put("JMSDeliveryMode",
                Integer.valueOf(m.getJMSDeliveryMode()));

            // get the JMSDestination
            Destination dest = m.getJMSDestination();
            if (dest != null) {
                // get the Destination name
                String destName = dest.toString();
                // Queues get a "$Q." prefix and every other destination is written bare;
                // setJMSHeaders reverses this. For example, queue "orders" is written as
                // "$Q.orders" and read back as a Queue named "orders". A non-Queue destination
                // whose text starts with "$Q." would come back as a Queue.
                if (dest instanceof Queue) {
                    destName = "$Q." + destName;
                }
                headers.put("JMSDestination", destName);
            }

            // get theJMSExpiration time
            headers.put("JMSExpiration", Long.valueOf(m.getJMSExpiration()));

            // get the JMSMessageID
            if (m.getJMSMessageID() != null) {
                headers.put("JMSMessageID", m.getJMSMessageID());
            }

            // get the JMSPriority
            headers.put("JMSPriority", Integer.valueOf(m.getJMSPriority()));

            // get the JMSRedelivered value
            headers.put("JMSRedelivered",
                Boolean.valueOf(m.getJMSRedelivered()));

            // get the JMSReplyTo
            dest = m.getJMSReplyTo();
            if (dest != null) {
                // write the destination as explicit JMSReplyTo
                String destName = dest.toString();
                if (dest instanceof Queue) {
                    destName = "$Q." + destName;
                }
                headers.put("JMSReplyTo", destName);
            }

            // get the JMSTimestamp
            headers.put("JMSTimestamp", Long.valueOf(m.getJMSTimestamp()));

            // get the JMSType
            if (m.getJMSType() != null) {
                headers.put("JMSType", m.getJMSType());
            }
        } catch (JMSException je) {
            throw  JMSExceptionUtil.createJMSException(je);
        }
        return headers;
    }

    void setJMSHeaders(int nHeaders, TypedInputStream is) throws JMSException {
        try {
            for (int i = 0;i < nHeaders; i++) {
                String hname = is.readString();
                Object hvalue = is.readObject();
                // Unknown header names are skipped. A value of the wrong type raises
                // ClassCastException, which is wrapped as a JMSException below.
                if (hname.equals("JMSCorrelationID")) {
                    m_message.setJMSCorrelationID((String) hvalue);
                } else if (hname.equals("JMSDeliveryMode")) {
                    m_message.setJMSDeliveryMode(((Integer) hvalue).intValue());
                } else if (hname.equals("JMSDestination")) {
                    String destName = (String) hvalue;
                    if (destName.startsWith("$Q.")) {
                        Queue q = new progress.message.jimpl.Queue(destName.substring("$Q.".length()), true);
                        m_message.setJMSDestination(q);
                    } else {
                        Topic t = new Topic(destName, true);
                        m_message.setJMSDestination(t);
                    }
                } else if (hname.equals("JMSExpiration")) {
                    m_message.setJMSExpiration((Long) hvalue);
                } else if (hname.equals("JMSMessageID")) {
                    m_message.setJMSMessageID((String) hvalue);
                } else if (hname.equals("JMSPriority")) {
                    m_message.setJMSPriority(((Integer) hvalue).intValue());
                } else if (hname.equals("JMSRedelivered")) {
                    m_message.setJMSRedelivered(((Boolean) hvalue).booleanValue(), true);
                } else if (hname.equals("JMSReplyTo")) {
                    String destName = (String) hvalue;
                    if (destName.startsWith("$Q.")) {
                        Queue q = new progress.message.jimpl.Queue(destName.substring("$Q.".length()), true);
                        m_message.setJMSReplyTo(q);
                    } else {
                        Topic t = new Topic(destName, true);
                        m_message.setJMSReplyTo(t);
                    }
                } else if (hname.equals("JMSTimestamp")) {
                    m_message.setJMSTimestamp(((Long) hvalue).longValue());
                } else if (hname.equals("JMSType")) {
                    m_message.setJMSType((String) hvalue);
                }
            }
        } catch (IOException ioe) {
            throw  JMSExceptionUtil.createJMSException(ioe);
        } catch (Exception  e) {
            throw  JMSExceptionUtil.createJMSException(e);
        }
    }

    void setProperties(int nProperties, TypedInputStream is) throws JMSException {
        try {
            for (int i = 0;i < nProperties; i++) {
                String pname = is.readString();
                Object pvalue = is.readObject();
                // Values go through setObjectProperty, which under JMS accepts only primitive
                // wrappers and String. Any failure is wrapped as a JMSException.
                m_message.setObjectProperty(pname, pvalue);
            }
        } catch (IOException ioe) {
            throw  JMSExceptionUtil.createJMSException(ioe);
        } catch (Exception  e) {
            throw  JMSExceptionUtil.createJMSException(e);
        }
    }
}
