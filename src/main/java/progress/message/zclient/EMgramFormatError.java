package progress.message.zclient;

/**
 * Thrown when bytes read as a wire frame are not one.
 */
public class EMgramFormatError extends Exception
{
    /**
     * This is checked, so a caller reading frames must handle it. The tests expect it for empty
     * input and for plain text.
     */
    public EMgramFormatError(String reason)
    {
        super(reason);
    }
}
