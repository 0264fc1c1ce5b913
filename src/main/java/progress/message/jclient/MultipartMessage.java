/*
 * Declares a JMS message whose body is an ordered, zero-indexed list of parts. Most lookups come
 * in pairs, one by position and one by content id. Parts are made through the create methods and
 * then placed with addPart or addPartAt, as the example does.
 */
package progress.message.jclient;

import javax.activation.DataHandler;
import javax.jms.JMSException;

/**
 * A JMS message whose body is an ordered list of parts, indexed from zero, each found by its
 * position or by its content id.
 */
public interface MultipartMessage extends javax.jms.Message
{
    int getPartCount() throws JMSException;

    Part getPart(int index) throws JMSException;

    Part getPart(String contentId) throws JMSException;

    boolean doesPartExist(String contentId) throws JMSException;

    javax.jms.Message getMessageFromPart(int index) throws JMSException;

    javax.jms.Message getMessageFromPart(String contentId) throws JMSException;

    boolean isMessagePart(int index) throws JMSException;

    boolean isMessagePart(String contentId) throws JMSException;

    void removePart(int index) throws JMSException;

    void removePart(String contentId) throws JMSException;

    void addPart(Part part) throws JMSException;

    void addPartAt(Part part, int index) throws JMSException;

    Part createPart() throws JMSException;

    Part createPart(DataHandler datahandler) throws JMSException;

    Part createPart(Object object, String type) throws JMSException;

    /**
     * Wraps a whole JMS message in a part, and getMessageFromPart gives such a message back on the
     * receiving side.
     */
    Part createMessagePart(javax.jms.Message message) throws JMSException;

    boolean isReadOnly() throws JMSException;

    void clearReadOnly() throws JMSException;

    String getProfileName() throws JMSException;
}
