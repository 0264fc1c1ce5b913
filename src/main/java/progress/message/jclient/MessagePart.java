package progress.message.jclient;

/**
 * A part of a MultipartMessage that holds a whole JMS message.
 */
public interface MessagePart extends Part
{
    /**
     * The whole JMS message this part holds.
     */
    javax.jms.Message getMessage();
}
