/*
 * Reads typed values from a DataInputStream. A string is an int byte count followed by that many
 * UTF-8 bytes, and readObject reads a one-byte tag naming the type, then the value in DataInput
 * form.
 */
package progress.message.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads back what TypedOutputStream writes.
 */
public class TypedInputStream extends DataInputStream
{
    public TypedInputStream(DataInputStream in)
    {
        super(in);
    }

    public String readString() throws IOException
    {
        // A negative count makes the array allocation throw NegativeArraySizeException, and a
        // stream that ends early makes readFully throw EOFException.
        byte[] b = new byte[readInt()];
        readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** Fills b with the bytes written by TypedOutputStream.writeBytes. */
    public void readBytes(byte[] b) throws IOException
    {
        readFully(b);
    }

    public Object readObject() throws IOException
    {
        byte tag = readByte();
        switch (tag)
        {
            case TypedOutputStream.STRING: return readString();
            case TypedOutputStream.BOOLEAN: return Boolean.valueOf(readBoolean());
            case TypedOutputStream.BYTE: return Byte.valueOf(readByte());
            case TypedOutputStream.SHORT: return Short.valueOf(readShort());
            case TypedOutputStream.INTEGER: return Integer.valueOf(readInt());
            case TypedOutputStream.LONG: return Long.valueOf(readLong());
            case TypedOutputStream.FLOAT: return Float.valueOf(readFloat());
            case TypedOutputStream.DOUBLE: return Double.valueOf(readDouble());
            // An unrecognised tag stops the read, since the length of the value that follows is
            // unknown.
            default: throw new IOException("Unknown value type tag " + tag);
        }
    }
}
