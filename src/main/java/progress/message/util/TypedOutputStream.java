package progress.message.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A DataOutputStream that also writes Strings of any length and the values of JMS headers and
 * properties, each behind a type tag, for TypedInputStream to read back.
 */
public class TypedOutputStream extends DataOutputStream
{
    /**
     * Each value is written behind one of these tags, and a reader decides how to read the value
     * by its tag. Changing a tag's number changes the stream format that TypedInputStream must
     * match.
     */
    static final byte STRING = 1;
    static final byte BOOLEAN = 2;
    static final byte BYTE = 3;
    static final byte SHORT = 4;
    static final byte INTEGER = 5;
    static final byte LONG = 6;
    static final byte FLOAT = 7;
    static final byte DOUBLE = 8;

    public TypedOutputStream(DataOutputStream out)
    {
        super(out);
    }

    /** Writes s as an int byte count and its UTF-8 bytes. */
    public void writeString(String s) throws IOException
    {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeInt(b.length);
        write(b);
    }

    /** Writes the bytes alone: the reader must know their count, as MessagePart writes it first. */
    public void writeBytes(byte[] b) throws IOException
    {
        write(b);
    }

    /**
     * Writes a String or primitive wrapper behind its type tag.
     *
     * @throws IOException for any other kind of value
     */
    public void writeObject(Object o) throws IOException
    {
        // The tag always comes first, then the value in DataOutput form. A null or any other type
        // writes nothing and throws, and the message names the class.
        if (o instanceof String) { writeByte(STRING); writeString((String) o); }
        else if (o instanceof Boolean) { writeByte(BOOLEAN); writeBoolean(((Boolean) o).booleanValue()); }
        else if (o instanceof Byte) { writeByte(BYTE); writeByte(((Byte) o).byteValue()); }
        else if (o instanceof Short) { writeByte(SHORT); writeShort(((Short) o).shortValue()); }
        else if (o instanceof Integer) { writeByte(INTEGER); writeInt(((Integer) o).intValue()); }
        else if (o instanceof Long) { writeByte(LONG); writeLong(((Long) o).longValue()); }
        else if (o instanceof Float) { writeByte(FLOAT); writeFloat(((Float) o).floatValue()); }
        else if (o instanceof Double) { writeByte(DOUBLE); writeDouble(((Double) o).doubleValue()); }
        else
            throw new IOException("Cannot write a value of " + (o == null ? "null" : o.getClass().getName()));
    }
}
