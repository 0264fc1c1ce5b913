package progress.message.zclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * The body of a message: one growable byte store with a single position shared by reads and
 * writes. Writes overwrite from the position on and grow the store past its end; reads past the
 * end throw EOFException.
 */
public class Message implements ObjectInput, ObjectOutput
{
    /**
     * The store may be longer than m_count after growth, and bytes past m_count are not part of
     * the body.
     */
    private byte[] m_buf;

    // bytes held
    private int m_count;

    // the next byte read or written
    private int m_pos;

    // The DataInput and DataOutput encodings are taken from the java.io streams, run over this store.
    private final DataOutputStream m_dataOut = new DataOutputStream(new OutputStream() {
        // Encoded values go through write, so they land at the shared position and overwrite in
        // place just as raw writes do.
        public void write(int b) { Message.this.write(b); }
        public void write(byte[] b, int off, int len) { Message.this.write(b, off, len); }
    });

    private final DataInputStream m_dataIn = new DataInputStream(new InputStream() {
        // read returns -1 at the end, which DataInputStream turns into EOFException for readInt
        // and the other fixed-size reads.
        public int read() { return Message.this.read(); }
        public int read(byte[] b, int off, int len) { return Message.this.read(b, off, len); }
    });

    /**
     * @param body the bytes held, taken as they are; null for an empty body
     */
    public Message(byte[] body)
    {
        setBody(body);
    }

    /**
     * Replaces the bytes held, null for none, and goes back to the first byte.
     */
    public void setBody(byte[] body)
    {
        // The array is kept, not copied, so the caller's later changes to it show here until a
        // write grows the store.
        m_buf = (body == null) ? new byte[0] : body;
        m_count = m_buf.length;
        m_pos = 0;
    }

    /** A copy of exactly the bytes held. */
    public byte[] getBody()
    {
        // The copy is trimmed to the held bytes. For example, a store grown to 8 holding 5 bytes
        // gives 5.
        return Arrays.copyOf(m_buf, m_count);
    }

    /** The number of bytes held. */
    public int cap()
    {
        return m_count;
    }

    public void gotoByte(int pos) throws IOException
    {
        // pos equal to m_count is allowed, and it places the next write at the end, so the write
        // appends.
        if (pos < 0 || pos > m_count)
            throw new IOException("Position " + pos + " is outside a body of " + m_count + " bytes");
        m_pos = pos;
    }

    /** A copy with its own bytes, at the same position. */
    public Object clone()
    {
        Message copy = new Message(getBody());
        // The position is carried over, so the copy reads or writes on from the same byte.
        copy.m_pos = m_pos;
        return copy;
    }

    // ObjectOutput

    public void write(int b)
    {
        ensure(m_pos + 1);
        m_buf[m_pos++] = (byte) b;
        // Writing inside the body leaves the count alone. For example, with count 10 and position
        // 3, writing 2 bytes keeps count 10.
        m_count = Math.max(m_count, m_pos);
    }

    public void write(byte[] b)
    {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len)
    {
        ensure(m_pos + len);
        System.arraycopy(b, off, m_buf, m_pos, len);
        m_pos += len;
        m_count = Math.max(m_count, m_pos);
    }

    private void ensure(int size)
    {
        if (size > m_buf.length)
            m_buf = Arrays.copyOf(m_buf, Math.max(size, 2 * m_buf.length));
    }

    public void writeBoolean(boolean v) throws IOException { m_dataOut.writeBoolean(v); }
    public void writeByte(int v) throws IOException { m_dataOut.writeByte(v); }
    public void writeShort(int v) throws IOException { m_dataOut.writeShort(v); }
    public void writeChar(int v) throws IOException { m_dataOut.writeChar(v); }
    public void writeInt(int v) throws IOException { m_dataOut.writeInt(v); }
    public void writeLong(long v) throws IOException { m_dataOut.writeLong(v); }
    public void writeFloat(float v) throws IOException { m_dataOut.writeFloat(v); }
    public void writeDouble(double v) throws IOException { m_dataOut.writeDouble(v); }
    public void writeBytes(String s) throws IOException { m_dataOut.writeBytes(s); }
    public void writeChars(String s) throws IOException { m_dataOut.writeChars(s); }
    public void writeUTF(String s) throws IOException { m_dataOut.writeUTF(s); }

    /** Writes the object in Java serialization as an int length and the bytes. */
    public void writeObject(Object obj) throws IOException
    {
        // The object goes to its own buffer first because its length must be written before its
        // bytes, and the length is only known afterwards.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(obj);
        // close flushes the object stream's buffered data, so bos.size() counts every byte.
        oos.close();
        writeInt(bos.size());
        write(bos.toByteArray());
    }

    public void flush()
    {
    }

    public void close()
    {
    }

    // ObjectInput

    public int read()
    {
        return (m_pos < m_count) ? (m_buf[m_pos++] & 0xff) : -1;
    }

    public int read(byte[] b)
    {
        return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len)
    {
        // A zero-length read returns 0 even at the end, as InputStream requires; -1 comes only
        // when bytes are wanted.
        if (len == 0)
            return 0;
        if (m_pos >= m_count)
            return -1;
        // This may return fewer than len; readFully keeps calling until b is filled or the end is
        // reached.
        int n = Math.min(len, m_count - m_pos);
        System.arraycopy(m_buf, m_pos, b, off, n);
        m_pos += n;
        return n;
    }

    public long skip(long n)
    {
        // A negative n skips nothing, and n is capped at the bytes left, so the int cast cannot
        // lose anything.
        int skipped = (int) Math.max(0, Math.min(n, m_count - m_pos));
        m_pos += skipped;
        return skipped;
    }

    public int available()
    {
        return m_count - m_pos;
    }

    public void readFully(byte[] b) throws IOException { m_dataIn.readFully(b); }
    public void readFully(byte[] b, int off, int len) throws IOException { m_dataIn.readFully(b, off, len); }
    public int skipBytes(int n) { return (int) skip(n); }
    public boolean readBoolean() throws IOException { return m_dataIn.readBoolean(); }
    public byte readByte() throws IOException { return m_dataIn.readByte(); }
    public int readUnsignedByte() throws IOException { return m_dataIn.readUnsignedByte(); }
    public short readShort() throws IOException { return m_dataIn.readShort(); }
    public int readUnsignedShort() throws IOException { return m_dataIn.readUnsignedShort(); }
    public char readChar() throws IOException { return m_dataIn.readChar(); }
    public int readInt() throws IOException { return m_dataIn.readInt(); }
    public long readLong() throws IOException { return m_dataIn.readLong(); }
    public float readFloat() throws IOException { return m_dataIn.readFloat(); }
    public double readDouble() throws IOException { return m_dataIn.readDouble(); }
    public String readUTF() throws IOException { return m_dataIn.readUTF(); }

    @SuppressWarnings("deprecation")
    public String readLine() throws IOException { return m_dataIn.readLine(); }

    /** Reads an object written by writeObject. */
    public Object readObject() throws ClassNotFoundException, IOException
    {
        // The length is the int that writeObject put first. A negative one makes the array
        // allocation throw NegativeArraySizeException.
        byte[] b = new byte[readInt()];
        // If fewer bytes remain than the length says, this throws EOFException before anything is
        // deserialized.
        readFully(b);
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b)))
        {
            return ois.readObject();
        }
    }
}
