package progress.message.jimpl.xmessage;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import progress.message.client.prAccessor;
import progress.message.jimpl.JMSExceptionUtil;
import progress.message.jimpl.Message;
import progress.message.zclient.Envelope;

/**
 * Message whose body is a list of parts. Wire body layout: version int, part count int, every part
 * header, then each part's content in order. Received parts are read lazily on first access; any
 * change sets m_dirty so marshal() rewrites the body.
 */
public class MultipartMessage extends Message implements progress.message.jclient.MultipartMessage
{
  /** version of the wire format */
  private int         m_version  = 1;

  /** parts contained by this message */
  private Vector      m_parts;

  /** number of parts contained by this message */
  private int         m_partCount;

  /** stream for reading in the message body */
  private ObjectInput m_in;

  /** stream for writing out the message body */
  private ObjectOutput m_out;

  /** any change to the message body sets this flag to true */
  private boolean      m_dirty         = false;

  /** true while the parts still have to be read from the message body */
  private boolean      m_needUnpack    = false;

  /**
   * Constructs a new multipart message without any parts. Parts can be added
   * using the addPart and addPartAt methods.
   * 
   * @throws JMSException
   *           if the JMS Provider encounters an internal error.
   */
  public MultipartMessage() throws JMSException
  {
    // NOTE: leave the body empty until marshal() is called
    setExtendedType ("x-sonicmq-multipart");

    m_in = null;
    m_parts = new Vector();
    // Output goes straight into the envelope's body; marked dirty so marshal() writes at least the
    // version and a zero part count.
    m_out = getEnvelope().getMessage();
    m_dirty = true;
  }

  /**
   * Constructs a new multipart message, initialized with the contents of the
   * passed in zenvelope.
   * 
   * @throws JMSException
   *           if the JMS Provider encounters an internal error.
   */
  public MultipartMessage (Envelope env)
      throws JMSException
  {
    super (env);
    // An empty body is not rewound; the readInt calls below then hit the end of the body and fail
    // with a JMSException.
    if (m_zenvelope.getMessage().cap() != 0)
    {
      try
      {
        // if the message body has something, go back to its first byte
        m_zenvelope.getMessage().gotoByte (0);
      }
      catch (IOException e)
      {
        throw JMSExceptionUtil.createJMSException (e);
      }
    }
    m_out = null;
    m_in = getEnvelope().getMessage();

    try
    {
      // read out the version number and part count but do not read the rest
      // of the data
      m_version = m_in.readInt();
      m_partCount = m_in.readInt();
      m_needUnpack = true;
      // Not dirty, so marshal() leaves the received body untouched unless a part is changed.
      setDirty (false);
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException (e);
    }
  }

  /**
   * Gets the number of parts in this multipart message. MultipartMessages are
   * indexed from zero.
   * 
   * @return The number of parts in this multipart message.
   * 
   * @exception javax.jms.JMSException
   */
  public int getPartCount() throws JMSException
  {
    return m_partCount;
  }

  /**
   * Gets the part based on its position in this multipart message. Parts are
   * indexed from zero.
   * 
   * @return The Part at the specified position in this Multipart message.
   * 
   * @exception javax.jms.JMSException
   */
  public progress.message.jclient.Part getPart (int index)
      throws JMSException
  {
    // Every accessor unpacks first, because m_parts is not built until then.
    if (m_needUnpack)
      unpackPartsContentsIfNecessary();

    Part retPart = null;
    try
    {
      // Negative or too-large indexes surface from Vector as ArrayIndexOutOfBoundsException and
      // are rethrown as JMSException.
      retPart = (Part) m_parts.elementAt (index);
    }
    catch (ArrayIndexOutOfBoundsException x)
    {
      throw JMSExceptionUtil.createJMSException (prAccessor.getString ("INVALID_INDEX") + x.getMessage(), x);
    }
    return retPart;
  }

  /**
   * Gets the part based on its content id in this multipart message.
   * 
   * @return The Part with the indicated content id in this Multipart message.
   * 
   * @exception javax.jms.JMSException
   */
  public progress.message.jclient.Part getPart (String contentId)
      throws JMSException
  {
    if (m_needUnpack)
      unpackPartsContentsIfNecessary();

    // Parts without a content id never match, and a null contentId argument matches nothing. A
    // missing id throws rather than returning null.
    for (int i = 0; i < m_partCount; i++)
    {
      Part part = (Part) m_parts.elementAt (i);
      progress.message.jclient.Header head = part.getHeader();
      if (head.getContentId() == null)
        continue;
      if (head.getContentId().equals (contentId))
        return part;
    }
    throw JMSExceptionUtil.createJMSException (prAccessor.getString ("PART_NOT_EXIST"), null);
  }

  /**
   * Checks if a part with the given content id exists in this multipart
   * message.
   * 
   * @return true if the part exists; else return false.
   * 
   * @exception javax.jms.JMSException
   */
  public boolean doesPartExist (String contentId)
      throws JMSException
  {
    try
    {
      // getPart signals absence by throwing, so any JMSException, including a failed unpack, reads
      // as "not present".
      if (getPart (contentId) != null)
        return true;
    }
    catch (JMSException eNotFound)
    {
      // no part with this content id
    }
    return false;
  }

  /**
   * Gets the JMS Message part based on its position in this multipart message.
   * Parts are indexed from zero.
   * 
   * @return The JMS Message body part at the specified position in this
   *         multipart message.
   * 
   * @exception javax.jms.JMSException
   */
  public javax.jms.Message getMessageFromPart (int index)
      throws JMSException
  {
    Part part = (Part) getPart (index);
    if (part.isMessagePart())
      return ( (MessagePart) part).getMessage();
    else
      throw JMSExceptionUtil.createJMSException (prAccessor.getString ("NOT_MESSAGE"), null);
  }

  /**
   * Gets the JMS Message part based on its content id in this multipart
   * message.
   * 
   * @return The JMS Message body part with the given content id in this
   *         multipart message.
   * 
   * @exception javax.jms.JMSException
   */
  public javax.jms.Message getMessageFromPart (String contentId)
      throws JMSException
  {
    Part part = (Part) getPart (contentId);
    if (part.isMessagePart())
      return ( (MessagePart) part).getMessage();
    else
      throw JMSExceptionUtil.createJMSException (prAccessor.getString ("NOT_MESSAGE"), null);
  }

  /**
   * Returns true if the indicated part contains a JMS Message.
   * 
   * @return true if the part at the specified position contains a message.
   * 
   * @exception javax.jms.JMSException
   */
  public boolean isMessagePart (int index)
      throws JMSException
  {
    Part part = (Part) getPart (index);
    return ( (part instanceof MessagePart) ? true : part.isMessagePart());
  }

  /**
   * Returns true if the indicated part contains a JMS Message.
   * 
   * @return true if the part with the given content id contains a message.
   * 
   * @exception javax.jms.JMSException
   */
  public boolean isMessagePart (String contentId)
      throws JMSException
  {
    Part part = (Part) getPart (contentId);
    if (part == null)
      throw JMSExceptionUtil.createJMSException (prAccessor
          .getString ("PART_NOT_EXIST"), null);
    return ( (part instanceof MessagePart) ? true
        : part.isMessagePart());
  }

  /**
   * Remove the part at the specified index.
   * 
   * @param index
   *          The index of the Part to remove.
   * @exception javax.jms.JMSException
   */
  public void removePart (int index)
      throws JMSException
  {
    if (isReadOnly())
      throw new MessageNotWriteableException ("");
    if (m_needUnpack)
      unpackPartsContentsIfNecessary();

    try
    {
      // m_partCount is decremented only after a successful removal, keeping it equal to
      // m_parts.size().
      m_parts.removeElementAt (index);
    }
    catch (ArrayIndexOutOfBoundsException x)
    {
      throw JMSExceptionUtil.createJMSException (prAccessor.getString ("INVALID_INDEX") + x.getMessage(), x);
    }
    m_partCount--;
    setDirty (true);
  }

  /**
   * Remove the part with the specified content id.
   * 
   * @param contentId
   *          The content id of the Part to remove.
   * @exception javax.jms.JMSException
   */
  public void removePart (String contentId)
      throws JMSException
  {
    if (isReadOnly())
      throw new MessageNotWriteableException ("");
    if (m_needUnpack)
      unpackPartsContentsIfNecessary();

    // Only the first match is removed. internalAddPart rejects duplicate ids, so at most one part
    // can match.
    for (int i = 0; i < m_partCount; i++)
    {
      Part part = (Part) m_parts.elementAt (i);
      progress.message.jclient.Header head = part.getHeader();
      if (head.getContentId() == null)
        continue;
      if (head.getContentId().equals (contentId))
      {
        try
        {
          m_parts.removeElementAt (i);
        }
        catch (ArrayIndexOutOfBoundsException x)
        {
          throw JMSExceptionUtil.createJMSException (prAccessor.getString ("INVALID_INDEX") + x.getMessage(), x);
        }
        m_partCount--;
        setDirty (true);
        return;
      }
    }
    throw JMSExceptionUtil.createJMSException (prAccessor.getString ("PART_NOT_EXIST"), null);
  }

  /**
   * Add a part to this multipart message.
   * 
   * @param part
   *          The Part to be added.
   * @exception NullPointerException
   *              if the argument is null
   * @exception javax.jms.JMSException
   */
  public void addPart (progress.message.jclient.Part part)
      throws JMSException
  {
    internalAddPart (part, -1); // -1 just means append
  }

  /**
   * Add a part to the specified position in this multipart message.
   * 
   * @param part
   *          The Part to be added.
   * @param index
   *          The position where the part should be inserted. Must be an integer
   *          greater than or equal to zero and not greater than the number of
   *          parts already in this multipart.
   * 
   * @exception NullPointerException
   *              if the first argument is null
   * @exception javax.jms.JMSException
   */
  public void addPartAt (progress.message.jclient.Part part, int index)
      throws JMSException
  {
    // Negative indexes are rejected here because internalAddPart treats any negative index as
    // "append".
    if (index < 0)
      throw new JMSException (prAccessor.getString ("INVALID_INDEX"));
    internalAddPart (part, index);
  }

  /**
   * Add a part to the specified position in this multipart message.
   * 
   * @param part
   *          The Part to be added.
   * @param index
   *          The position where the part should be inserted. If index is less
   *          than 0, the part is appended to the end of the multipart. If index
   *          is greater than the number of parts in the multipart message, it
   *          is an error.
   * 
   * @exception NullPointerException
   *              if the first argument is null
   * @exception javax.jms.JMSException
   */
  private void internalAddPart (progress.message.jclient.Part part, int index)
      throws JMSException
  {
    if (isReadOnly())
      throw new MessageNotWriteableException ("");
    // Unpacking must come before the duplicate check so that received parts are compared too.
    if (m_needUnpack)
      unpackPartsContentsIfNecessary();

    // now we must make sure that there is no a part with the same content id
    String contentId = part.getHeader().getContentId();
    if (contentId != null)
    { // just ignore null ids
      Part existingPart = null;
      // getPart throws when the id is absent, so an exception here means the id is free.
      try
      {
        existingPart = (Part) getPart (contentId);
      }
      catch (JMSException eAll)
      {
        // all is well, the same part is not here
      }
      if (existingPart != null)
        throw JMSExceptionUtil.createJMSException (prAccessor.getString ("PART_EXISTS"), null);
    }

    if (m_parts == null)
      m_parts = new Vector();

    ( (Part) part).setParentMM (this);

    if (index < 0)
      m_parts.addElement (part);
    else
    {
      try
      {
        // index may equal the part count, which appends. A larger index fails and leaves the count
        // unchanged.
        m_parts.insertElementAt (part, index);
      }
      catch (ArrayIndexOutOfBoundsException x)
      {
        throw JMSExceptionUtil.createJMSException (prAccessor.getString ("INVALID_INDEX") + x.getMessage(), x);
      }
    }
    // The count is updated only after the part is actually stored.
    m_partCount++;
    setDirty (true);
  }

  /**
   * Create a Multipart Message Part.
   * 
   * @return The Part object.
   */
  public progress.message.jclient.Part createPart()
  {
    return new Part();
  }

  /**
   * Create a Multipart Message Part which contains an arbitrary sequence of
   * bytes.
   * 
   * @param datahandler
   *          - containing the bytes.
   * @return The Part object.
   */
  public progress.message.jclient.Part createPart (DataHandler datahandler)
      throws JMSException
  {
    return new Part (datahandler);
  }

  /**
   * Create a Multipart Message Part which contains a Java Object.
   * 
   * @param object
   *          object inside the Part
   * @param type
   *          MIME type specifying content and encoding.
   * @return The Part object.
   */
  public progress.message.jclient.Part createPart (java.lang.Object object,
      String type)
      throws JMSException
  {
    return new Part (object, type);
  }

  /**
   * Create a Multipart Message Part which contains another Message.
   * 
   * @param message
   *          message inside the Part
   * @return The Part object.
   */
  public progress.message.jclient.Part createMessagePart (javax.jms.Message message)
      throws JMSException
  {
    // The first matching type wins, so a message implementing several of these interfaces gets the
    // earliest MIME type. A null message fails every check and reaches the throw.
    if (message instanceof BytesMessage)
      return new MessagePart (message, TypeConstants.BYTES_MESSAGE_TYPE);
    if (message instanceof MapMessage)
      return new MessagePart (message, TypeConstants.MAP_MESSAGE_TYPE);
    if (message instanceof progress.message.jclient.MultipartMessage)
      return new MessagePart (message, TypeConstants.MULTIPART_MESSAGE_TYPE);
    if (message instanceof ObjectMessage)
      return new MessagePart (message, TypeConstants.OBJECT_MESSAGE_TYPE);
    if (message instanceof StreamMessage)
      return new MessagePart (message, TypeConstants.STREAM_MESSAGE_TYPE);
    if (message instanceof TextMessage)
      return new MessagePart (message, TypeConstants.TEXT_MESSAGE_TYPE);
    if (message instanceof progress.message.jclient.XMLMessage)
      return new MessagePart (message, TypeConstants.XML_MESSAGE_TYPE);
    if (message instanceof javax.jms.Message)
      return new MessagePart (message, TypeConstants.BASE_MESSAGE_TYPE);

    throw new MessageFormatException (prAccessor
        .getString ("MSG_INVALID_BODY_TYPE"));
  }

  /**
   * Returns whether the message body is read-only.
   */
  public boolean isReadOnly() throws JMSException
  {
    return super.isBodyReadOnly();
  }

  /**
   * Makes the message body and all its parts writable again.
   */
  public void clearReadOnly() throws JMSException
  {
    super.setBodyReadOnly (false);
    // Parts still packed are not touched. unpackPartsContentsIfNecessary gives them the message's
    // read-only state when they are read later.
    if (m_parts == null)
      return;
    for (int i = 0; i < m_parts.size(); i++)
      ( (Part) getPart (i)).setReadOnly (false);
  }

  public String getProfileName()
      throws JMSException
  {
    return "x-sonicmq-multipart";
  }

  /**
   * Writes out the message parts to be transmitted over the wire. Does nothing
   * if the body has not changed.
   * 
   * @throws JMSException
   *           if the body cannot be written
   */
  public void marshal()
      throws JMSException
  {
    // A clean received body already holds the correct bytes, so it is sent as is.
    if (!m_dirty)
      return;

    m_out = getEnvelope().getMessage();
    // clear the old body before writing the new one
    ( (progress.message.zclient.Message) m_out).setBody (null);

    try
    {
      m_out.writeInt (m_version);
      m_out.writeInt (m_partCount); // number of parts

      // With no parts the body is just the two ints. The return skips setDirty(false), so the next
      // call writes them again.
      if (m_partCount == 0)
        return;

      // Headers should be first, separately
      Enumeration parts = m_parts.elements();
      while (parts.hasMoreElements())
      {
        Part part = (Part) parts.nextElement();
        part.marshalHeader (m_out);
      }

      // then each part has to write its content
      parts = m_parts.elements();
      while (parts.hasMoreElements())
      {
        Part part = (Part) parts.nextElement();
        if (part.isMessagePart())
          // message parts write their contained message first
          ( (MessagePart) part).marshalMessage (m_out);
        part.marshalPart (m_out);
      }
      setDirty (false);
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException (e);
    }
  }

  /**
   * get the size of the message body.
   */
  public int getBodySize()
      throws JMSException
  {
    if (m_needUnpack)
    {
      // After unpacking, the parts are the source of truth. Marking dirty makes the next marshal()
      // rewrite the body from them.
      unpackPartsContentsIfNecessary();
      setDirty (true);
    }
    return super.getBodySize();
  }

  /**
   * according to the count get from the stream, initialize parts, read in the
   * headers and contents of the parts, and fix up the reference to the parent
   * multipart message
   */
  private void unpackPartsContentsIfNecessary()
      throws JMSException
  {
    // Only messages built from an envelope have an input stream. A new message never sets
    // m_needUnpack.
    if (m_in == null)
      throw JMSExceptionUtil.createJMSException (prAccessor.getString ("NO_INPUTSTREAM"), null);

    // Replaces any existing list. m_partCount comes from the header int, so the parts read are
    // exactly that many.
    m_parts = new Vector();
    try
    {
      // A retry after a failed read starts again at the first header, past the version and count
      m_zenvelope.getMessage().gotoByte (8);
    }
    catch (IOException e)
    {
      throw JMSExceptionUtil.createJMSException (e);
    }
    // Read headers for all the parts
    for (int i = 0; i < m_partCount; i++)
    {
      Header header = new Header();
      Part part = null;
      header.unpack (m_in);
      // The header decides the part class, because MessagePart reads an embedded message after its
      // content.
      if (header.isSonicmqMessageType())
        part = new MessagePart();
      else
        part = new Part();
      header.setParentPart (part);
      part.setHeader (header);
      m_parts.addElement (part);
    }

    // Read the contents for all the parts
    for (int i = 0; i < m_partCount; i++)
    {
      Part part = (Part) m_parts.elementAt (i);
      part.setParentMM (this);
      part.unpackContent (m_in);
      // Unpacked parts inherit the message's current read-only state.
      part.setReadOnly (isReadOnly());
      if (part.isMessagePart())
        ( (MessagePart) part).unpackMessage (m_in);
    }
    // Cleared only after every part was read. If a read fails, the flag stays set and the next
    // access unpacks again.
    m_needUnpack = false;
  }

  /** clear the body of the message */
  public void clearBody()
      throws JMSException
  {
    super.clearBody();
    m_parts = new Vector();
    m_partCount = 0;
    setDirty (true);
    // A cleared received body must not be unpacked from the old stream. marshal() then writes
    // version plus zero parts.
    m_needUnpack = false;
  }

  /**
   * override the clone method to clone the vector of the parts
   */
  public Object clone()
  {
    MultipartMessage m = (MultipartMessage) super.clone();
    cloneInternal (m);
    return m;
  }

  /**
   * override the protectedClone method to clone the vector of the parts
   */
  public Object protectedClone()
  {
    MultipartMessage m = (MultipartMessage) super.protectedClone();
    cloneInternal (m);
    return m;
  }

  private void cloneInternal (MultipartMessage m)
  {
    if (m_parts != null)
    {
      // The clone gets its own part copies, reparented to it, so editing parts of one message does
      // not change the other.
      m.m_parts = new Vector();
      for (int i = 0; i < m_partCount; i++)
      {
        Part part = (Part) m_parts.elementAt (i);
        Part copy = null;
        if (part.isMessagePart())
          copy = (Part) ( (MessagePart) part).clone();
        else
          copy = (Part) part.clone();
        m.m_parts.addElement (copy);
        copy.setParentMM (m);
      }
    }
    // Points the clone's input at the clone's own envelope body rather than this message's stream.
    if (m.m_in != null) m.m_in = m.getEnvelope().getMessage();
    if (m.m_out != null) m.m_in = m.getEnvelope().getMessage();
  }

  /**
   * mutator method for m_dirty
   */
  void setDirty (boolean b)
  {
    m_dirty = b;
  }
}
