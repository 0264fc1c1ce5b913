package progress.message.jimpl;

/**
 * A JMS topic, known by its name alone.
 */
public class Topic implements javax.jms.Topic
{
    /**
     * Final: a topic keeps its name for life.
     */
    private final String m_name ;

    /**
     * @param fromReceived true when the name is read back from a sent message; with no broker to
     *        check names against, it changes nothing here
     */
    public Topic(String name, boolean fromReceived)
    {
        // fromReceived is not kept; the topic is its name alone.
        m_name = name ;
    }

    public String getTopicName()
    {
        return m_name ;
    }

    /** The name, which MessagePart sends and builds the topic from again. */
    public String toString()
    {
        return m_name ;
    }
}
