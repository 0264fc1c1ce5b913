package progress.message.jclient;

import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataHandler;
import javax.jms.JMSException;

/**
 * One part of a MultipartMessage body: a header and content, read and written as an object,
 * as bytes, as a stream or through a DataHandler.
 */
public interface Part
{
    /**
     * The header is sent with the part, so its content id and type reach the receiver.
     */
    Header getHeader();

    Object getContent();

    byte[] getContentBytes();

    void setContent(Object obj, String mimeType) throws JMSException;

    void setContent(byte[] b) throws JMSException;

    InputStream getInputStream() throws JMSException;

    OutputStream getOutputStream() throws JMSException;

    DataHandler getDataHandler() throws JMSException;

    void setDataHandler(DataHandler dh) throws JMSException;

    /** True when the content type marks the part as holding a whole message. */
    boolean isMessagePart();
}
