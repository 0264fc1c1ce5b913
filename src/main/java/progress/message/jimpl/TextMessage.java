package progress.message.jimpl;

import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import progress.message.zclient.Envelope;

/**
 * A message whose body is one String, held in the body as writeUTF writes it.
 */
public class TextMessage extends Message implements javax.jms.TextMessage
{
    public TextMessage()
    {
        // Replaces the MESSAGE_BODY_TYPE set by Message(), so createMessage rebuilds this as a
        // TextMessage.
        m_zenvelope.setBodyType(TEXT_BODY_TYPE) ;
    }

    public TextMessage(Envelope envelope)
    {
        super(envelope) ;
    }

    /** A null text leaves the body empty. */
    public void setText(String text) throws JMSException
    {
        if (m_bodyReadOnly)
            throw new MessageNotWriteableException("") ;
        try
        {
            // getText reads from byte 0, so the body is emptied before the text is written.
            m_zenvelope.getMessage().setBody(null) ;
            if (text != null)
                m_zenvelope.getMessage().writeUTF(text) ;
        }
        catch (IOException e)
        {
            throw JMSExceptionUtil.createJMSException(e) ;
        }
    }

    /** Reads the text from the start of the body; null for an empty body. */
    public String getText() throws JMSException
    {
        progress.message.zclient.Message body = m_zenvelope.getMessage() ;
        // An empty body is how a null text is held, so it reads back as null.
        if (body.cap() == 0)
            return null ;
        try
        {
            body.gotoByte(0) ;
            return body.readUTF() ;
        }
        catch (IOException e)
        {
            throw JMSExceptionUtil.createJMSException(e) ;
        }
    }
}
