package progress.message.zclient;

import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;

/**
 * Holds what a message sends: its body, its body type and extended type, and the wire frame
 * they are put into by syncEnvelopeData.
 */
public class Envelope implements Cloneable
{
    private Message m_message;
    private short m_bodyType;
    private String m_extendedType;
    private IMgram m_mgram;

    public Envelope(Message message)
    {
        m_message = message;
    }

    /**
     * Builds the envelope of a received frame.
     *
     * @param secure whether the frame came over a secure link; nothing in this library encrypts,
     *        so it changes nothing here
     * @param body a body to hold instead of the frame's, or null for the frame's
     * @param extendedType an extended type to hold instead of the frame's, or null for the frame's
     */
    public Envelope(IMgram mgram, boolean secure, Message body, String extendedType)
    {
        m_mgram = mgram;
        // With no body given, the frame's body is wrapped in a new Message positioned at its first
        // byte.
        m_message = (body != null) ? body : new Message(mgram.getBody());
        // The body type always comes from the frame; unlike the body and extended type, it has no
        // override.
        m_bodyType = mgram.getBodyType();
        m_extendedType = (extendedType != null) ? extendedType : mgram.getExtendedType();
    }

    public Message getMessage()
    {
        return m_message;
    }

    public short getBodyType()
    {
        return m_bodyType;
    }

    public void setBodyType(short bodyType)
    {
        m_bodyType = bodyType;
    }

    public String getExtendedType()
    {
        return m_extendedType;
    }

    public void setExtendedType(String extendedType)
    {
        m_extendedType = extendedType;
    }

    /**
     * Marks the body as sent in the clear. Nothing in this library encrypts a body, so there is
     * nothing to turn off.
     */
    public void setNonSecure()
    {
    }

    /**
     * Puts the current body, body type and extended type into the frame.
     */
    public void syncEnvelopeData()
    {
        // getMgram creates an empty frame if there is none, so this also works on an envelope
        // built from a Message alone.
        IMgram mgram = getMgram();
        // getBody hands over a copy of exactly the held bytes, so writes to the Message after this
        // do not reach the frame until the next sync.
        mgram.setBody(m_message.getBody());
        mgram.setBodyType(m_bodyType);
        mgram.setExtendedType(m_extendedType);
    }

    /** The frame, made empty on first use. */
    public IMgram getMgram()
    {
        if (m_mgram == null)
            m_mgram = MgramFactory.getMgramFactory().createMgram();
        return m_mgram;
    }

    /**
     * A copy with its own body, at the same position, and no frame yet.
     */
    public Object clone()
    {
        try
        {
            Envelope copy = (Envelope) super.clone();
            // The copy gets its own body, so writes to the copy leave the original unchanged.
            copy.m_message = (Message) m_message.clone();
            // super.clone would share the frame. Dropping it makes the copy's syncEnvelopeData
            // build a new frame instead of overwriting the original's.
            copy.m_mgram = null;
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen, this class implements Cloneable.
            throw new InternalError(e.getMessage());
        }
    }
}
