package progress.message.jclient;

import java.util.Enumeration;

import javax.jms.JMSException;

/**
 * The header of one part of a MultipartMessage: its MIME content type, its content id and any
 * other named String fields, all sent with the part.
 */
public interface Header
{
    /**
     * The content id is what MultipartMessage.getPart(String) finds the part by.
     */
    String getContentId();

    void setContentId(String contentId) throws JMSException;

    /**
     * The content type decides whether Part.isMessagePart reports a whole message.
     */
    String getContentType();

    void setContentType(String contentType) throws JMSException;

    Enumeration getHeaderFieldNames();

    String getHeaderField(String name);

    String getHeaderField(String name, String defaultValue);

    void setHeaderField(String name, String value) throws JMSException;

    void removeHeaderField(String name) throws JMSException;

    void removeAllHeaders() throws JMSException;
}
