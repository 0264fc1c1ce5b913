package progress.message.msg;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.zclient.EMgramFormatError;

/**
 * Makes wire frames, empty or read from a stream. A frame is laid out as: the int MAGIC, the
 * short body type, a boolean telling whether an extended type follows and then that type as
 * UTF, an int body length and the body bytes.
 */
public class MgramFactory
{
    /**
     * The first four bytes of every frame; createMgram rejects a stream that does not start with
     * them.
     */
    private static final int MAGIC = 0x4d47524d;

    /**
     * MgramFactory holds no fields, so one instance serves every caller.
     */
    private static final MgramFactory s_factory = new MgramFactory();

    public static MgramFactory getMgramFactory()
    {
        return s_factory;
    }

    public IMgram createMgram()
    {
        return new Mgram();
    }

    /**
     * Reads one frame from in, leaving the stream just past it.
     *
     * @throws EMgramFormatError if the bytes are not a frame, or end before it does
     */
    public IMgram createMgram(InputStream in) throws EMgramFormatError, IOException
    {
        // DataInputStream reads no further than asked, so in is left just past the frame.
        DataInputStream din = new DataInputStream(in);
        Mgram mgram = new Mgram();
        try
        {
            if (din.readInt() != MAGIC)
                throw new EMgramFormatError("The stream does not start with a message frame");
            mgram.m_bodyType = din.readShort();
            // When the flag is false the extended type stays null, and createMessage then chooses
            // by body type.
            if (din.readBoolean())
                mgram.m_extendedType = din.readUTF();
            int length = din.readInt();
            if (length < 0)
                throw new EMgramFormatError("Invalid body length in message frame: " + length);
            mgram.m_body = new byte[length];
            din.readFully(mgram.m_body);
        }
        catch (EOFException e)
        {
            // Running out of bytes anywhere, the body included, becomes a format error; other
            // IOExceptions pass through.
            throw new EMgramFormatError("The message frame ends early");
        }
        // Laid out at once, so a frame read back can be written again without another sync.
        mgram.sync();
        return mgram;
    }

    private static class Mgram implements IMgram
    {
        /**
         * Never null, so sync can always take the body length.
         */
        private byte[] m_body = new byte[0];
        private short m_bodyType;
        private String m_extendedType;
        private byte[] m_frame;

        public byte[] getBody() { return m_body; }
        /**
         * A null body is held as an empty one.
         */
        public void setBody(byte[] body) { m_body = (body == null) ? new byte[0] : body; }
        public short getBodyType() { return m_bodyType; }
        public void setBodyType(short bodyType) { m_bodyType = bodyType; }
        public String getExtendedType() { return m_extendedType; }
        public void setExtendedType(String extendedType) { m_extendedType = extendedType; }

        public void sync() throws IOException
        {
            // The capacity is only a starting size. An empty body with no extended type takes 11
            // bytes: 4 magic, 2 type, 1 flag, 4 length. The type "abc" adds 5 more, for 16.
            ByteArrayOutputStream bos = new ByteArrayOutputStream(m_body.length + 16);
            DataOutputStream out = new DataOutputStream(bos);
            out.writeInt(MAGIC);
            out.writeShort(m_bodyType);
            out.writeBoolean(m_extendedType != null);
            // writeUTF throws UTFDataFormatException for a type over 65535 encoded bytes.
            if (m_extendedType != null)
                out.writeUTF(m_extendedType);
            out.writeInt(m_body.length);
            out.write(m_body);
            m_frame = bos.toByteArray();
        }

        public void writeMgramToStream(OutputStream out) throws IOException
        {
            // Setters leave m_frame as it was, so without a new sync the old layout goes out.
            if (m_frame == null)
                throw new IOException("The message frame has not been synced");
            out.write(m_frame);
        }
    }
}
