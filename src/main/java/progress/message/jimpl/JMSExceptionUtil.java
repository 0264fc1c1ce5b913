package progress.message.jimpl;

import javax.jms.JMSException;

/**
 * Builds the JMSExceptions the library throws, with the exception behind them linked.
 */
public final class JMSExceptionUtil
{
    private JMSExceptionUtil()
    {
    }

    public static JMSException createJMSException(Exception e)
    {
        // toString stands in when the exception has no message, so the reason is never null.
        return createJMSException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }

    /**
     * @param e the cause, or null when there is none
     */
    public static JMSException createJMSException(String reason, Exception e)
    {
        JMSException jmse = new JMSException(reason);
        if (e != null)
        {
            // Linked for JMS callers that read getLinkedException, and set as cause for stack
            // traces; initCause works only because the new exception has no cause yet.
            jmse.setLinkedException(e);
            jmse.initCause(e);
        }
        return jmse;
    }
}
