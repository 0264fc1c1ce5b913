package progress.message.jimpl.xmessage;

/**
 * There is no J2SE content type datatype for XML type of message, so we
 * define the message type:
 * "application/x-sonicmq-xmlmessage"
 *
 * @see progress.message.jclient.XMLMessage
 */

public final class TypeConstants
{
    /**
     * MIME types that mark a part as holding a serialized message of the named kind.
     */
    public static final String BASE_MESSAGE_TYPE = "application/x-sonicmq-message" ;
    public static final String BYTES_MESSAGE_TYPE = "application/x-sonicmq-bytesmessage" ;
    public static final String MAP_MESSAGE_TYPE = "application/x-sonicmq-mapmessage" ;
    public static final String MULTIPART_MESSAGE_TYPE = "application/x-sonicmq-multipartmessage" ;
    public static final String OBJECT_MESSAGE_TYPE = "application/x-sonicmq-objectmessage" ;
    public static final String STREAM_MESSAGE_TYPE = "application/x-sonicmq-streammessage" ;
    public static final String TEXT_MESSAGE_TYPE = "application/x-sonicmq-textmessage" ;
    public static final String XML_MESSAGE_TYPE = "application/x-sonicmq-xmlmessage" ;

    /**
     * Header field holding the charset used to encode and decode String part content.
     */
    public static final String HEADER_STRING_TYPE_CHARSET = "x-sonicmq-text-charset" ;
}
