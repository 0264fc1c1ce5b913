package progress.message.msg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The wire frame of one message: its body, body type and extended type, in one self-delimiting
 * run of bytes that MgramFactory reads back.
 */
public interface IMgram
{
    byte[] getBody();

    void setBody(byte[] body);

    short getBodyType();

    void setBodyType(short bodyType);

    String getExtendedType();

    void setExtendedType(String extendedType);

    /** Lays out the frame's bytes from its current fields. */
    void sync() throws IOException;

    /** Writes the frame as last laid out by sync. */
    void writeMgramToStream(OutputStream out) throws IOException;
}
