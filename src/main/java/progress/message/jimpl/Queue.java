package progress.message.jimpl;

/**
 * A JMS queue, known by its name alone.
 */
public class Queue implements javax.jms.Queue
{
    /**
     * Final: a queue keeps its name for life.
     */
    private final String m_name ;

    /**
     * @param fromReceived true when the name is read back from a sent message; with no broker to
     *        check names against, it changes nothing here
     */
    public Queue(String name, boolean fromReceived)
    {
        // fromReceived is not kept; the queue is its name alone.
        m_name = name ;
    }

    public String getQueueName()
    {
        return m_name ;
    }

    /** The name, which MessagePart sends and builds the queue from again. */
    public String toString()
    {
        return m_name ;
    }
}
