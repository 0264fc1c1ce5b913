/*
 * Exercises MultipartMessage from outside the library's packages: building a message part by part,
 * finding and removing parts, and checking what survives a send. Most tests build a sender, often
 * with threeParts, and pass it through receive, which marshals it and builds a fresh
 * MultipartMessage from a copy of the marshalled bytes. ids renders part order as content IDs, and
 * assertError matches a JMSException against the localized text for a key. The last three tests
 * pin down rules the earlier ones rest on: reserved header names, content-ID uniqueness on
 * received parts, and when a received body is read and rewritten.
 */
package progress.message;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.jms.JMSException;
import javax.jms.MessageNotWriteableException;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import progress.message.client.prAccessor;
import progress.message.jclient.Header;
import progress.message.jclient.Part;
import progress.message.jimpl.Message;
import progress.message.jimpl.Queue;
import progress.message.jimpl.TextMessage;
import progress.message.jimpl.Topic;
import progress.message.jimpl.xmessage.MultipartMessage;
import progress.message.jimpl.xmessage.TypeConstants;
import progress.message.jimpl.xmessage.XMLMessage;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.Envelope;

/** MultipartMessage, its parts and its wire frame, used as a caller outside the library's packages. */
public class MultipartMessageTest
{
    /** Marshals mm and builds the receiver's message from its body, as a transport would. */
    static MultipartMessage receive(MultipartMessage mm) throws JMSException
    {
        // marshal has to come first, because it writes the parts into the envelope's body, and
        // that body is what the next line copies.
        mm.marshal();
        // getBody returns a copy of exactly the bytes held, so the receiver shares no buffer with
        // the sender and later changes on either side stay apart.
        return new MultipartMessage(new Envelope(new progress.message.zclient.Message(mm.getEnvelope().getMessage().getBody())));
    }

    static void assertError(String key, ThrowingRunnable call)
    {
        // The failure message passed to assertTrue is the thrown text, so a mismatch shows what
        // actually came back.
        JMSException e = assertThrows(JMSException.class, call);
        // startsWith rather than equals lets the library append detail after the keyed text, such
        // as the index or content ID that failed.
        assertTrue(e.getMessage(), e.getMessage().startsWith(prAccessor.getString(key)));
    }

    /**
     * Content IDs a, b and c with contents a-content, b-content and c-content, in that order;
     * several tests assert on exactly this order and content.
     */
    static MultipartMessage threeParts() throws JMSException
    {
        MultipartMessage mm = new MultipartMessage();
        for (String id : new String[] {"a", "b", "c"})
        {
            Part part = mm.createPart(id + "-content", "text/plain");
            part.getHeader().setContentId(id);
            mm.addPart(part);
        }
        return mm;
    }

    /**
     * A part with no content ID shows as null, because StringBuilder.append writes "null" for a
     * null String; trim drops the trailing space, so parts a and an unnamed one give "a null".
     */
    static String ids(MultipartMessage mm) throws JMSException
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mm.getPartCount(); i++)
            sb.append(mm.getPart(i).getHeader().getContentId()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void assembleKeepsOrderAndRefusesMistakes() throws Exception
    {
        MultipartMessage mm = threeParts();
        File file = File.createTempFile("part", ".txt");
        file.deleteOnExit();
        // The test expects a part built from a FileDataSource to take the file's name as its
        // content ID, hence file.getName() in the expected order.
        Part filePart = mm.createPart(new DataHandler(new FileDataSource(file)));
        // Index 1 inserts before b, giving a, file, b, c.
        mm.addPartAt(filePart, 1);
        Part messagePart = mm.createMessagePart(new TextMessage());
        // Index 4 equals the part count, so this appends; a message part has no content ID and
        // shows as null.
        mm.addPartAt(messagePart, 4);
        assertEquals("a " + file.getName() + " b c null", ids(mm));
        assertSame(messagePart, mm.getPart(4));

        Part duplicate = mm.createPart("other", "text/plain");
        duplicate.getHeader().setContentId("b");
        assertError("PART_EXISTS", () -> mm.addPart(duplicate));
        // Valid insert indices run from 0 to the part count, here 5, so -1 and 6 are both refused
        // and nothing is added.
        assertError("INVALID_INDEX", () -> mm.addPartAt(mm.createPart(), -1));
        assertError("INVALID_INDEX", () -> mm.addPartAt(mm.createPart(), 6));
        assertEquals(5, mm.getPartCount());

        // Once the body is read-only, both the appending and the indexed add refuse.
        mm.setBodyReadOnly(true);
        assertThrows(MessageNotWriteableException.class, () -> mm.addPart(mm.createPart()));
        assertThrows(MessageNotWriteableException.class, () -> mm.addPartAt(mm.createPart(), 0));
    }

    @Test
    public void findPartsByIndexAndContentId() throws Exception
    {
        MultipartMessage mm = threeParts();
        TextMessage inner = new TextMessage();
        inner.setText("inner");
        Part messagePart = mm.createMessagePart(inner);
        messagePart.getHeader().setContentId("m");
        mm.addPart(messagePart);

        assertEquals(4, mm.getPartCount());
        // Indices count from 0, so index 1 is b, and getContent gives back the String given to
        // createPart.
        assertEquals("b-content", mm.getPart(1).getContent());
        assertEquals("c", mm.getPart("c").getHeader().getContentId());
        assertTrue(mm.doesPartExist("a"));
        assertFalse(mm.doesPartExist("z"));
        assertTrue(mm.isMessagePart(3));
        assertTrue(mm.isMessagePart("m"));
        assertFalse(mm.isMessagePart("a"));
        // Before any send, the message part hands back the very object given to createMessagePart,
        // not a copy.
        assertSame(inner, mm.getMessageFromPart(3));
        assertSame(inner, mm.getMessageFromPart("m"));

        assertError("PART_NOT_EXIST", () -> mm.getPart("z"));
        // Lookup indices run from 0 to count minus 1, so 4 fails here and an empty message has no
        // valid index.
        assertError("INVALID_INDEX", () -> mm.getPart(4));
        assertError("INVALID_INDEX", () -> mm.getPart(-1));
        assertError("INVALID_INDEX", () -> new MultipartMessage().getPart(0));
        assertError("NOT_MESSAGE", () -> mm.getMessageFromPart(0));
        assertError("NOT_MESSAGE", () -> mm.getMessageFromPart("a"));
    }

    @Test
    public void removePartsKeepsTheRestInOrder() throws Exception
    {
        MultipartMessage mm = threeParts();
        // d-content gets no content ID, so it shows as null.
        mm.addPart(mm.createPart("d-content", "text/plain"));
        // Removing index 1 drops b and moves the later parts down: a, c, null.
        mm.removePart(1);
        assertEquals("a c null", ids(mm));
        mm.removePart("c");
        assertEquals("a null", ids(mm));
        assertEquals(2, mm.getPartCount());
        assertFalse(mm.doesPartExist("c"));
        // After its removal c can be found neither by content ID nor at index 2, which is now past
        // the end.
        assertError("PART_NOT_EXIST", () -> mm.removePart("c"));
        assertError("INVALID_INDEX", () -> mm.removePart(2));
        // The removals survive a send.
        assertEquals("a null", ids(receive(mm)));
    }

    static byte[] readAll(InputStream in) throws Exception
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // InputStream.transferTo copies to the end of the stream and needs Java 9 or later.
        in.transferTo(bos);
        return bos.toByteArray();
    }

    @Test
    public void sendAndReceiveEveryKindOfPart() throws Exception
    {
        MultipartMessage mm = new MultipartMessage();
        Part text = mm.createPart("plain text", "text/plain");
        text.getHeader().setContentId("text");
        mm.addPart(text);
        mm.addPart(mm.createPart(new byte[] {1, 2, 3}, "application/octet-stream"));
        // A part created empty and then filled through its output stream.
        Part stream = mm.createPart();
        stream.getOutputStream().write(new byte[] {4, 5});
        mm.addPart(stream);
        File file = File.createTempFile("part", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), "file content".getBytes(StandardCharsets.US_ASCII));
        mm.addPart(mm.createPart(new DataHandler(new FileDataSource(file))));

        TextMessage textMessage = new TextMessage();
        textMessage.setText("inner text");
        XMLMessage xmlMessage = new XMLMessage();
        xmlMessage.setText("<a>1</a>");
        // A plain Message, a TextMessage, an XMLMessage and a nested MultipartMessage; they become
        // parts 4 to 7, after the four content parts.
        Message[] kinds = {new Message(), textMessage, xmlMessage, threeParts()};
        for (int i = 0; i < kinds.length; i++)
        {
            Message m = kinds[i];
            // Even i get a Queue and odd i a Topic, and every value depends on i, so both
            // destination kinds are checked and two swapped parts would fail.
            m.setJMSDestination(i % 2 == 0 ? new Queue("queue" + i, false) : new Topic("topic" + i, false));
            m.setJMSReplyTo(new Queue("reply", false));
            m.setJMSCorrelationID("corr" + i);
            m.setJMSType("type" + i);
            m.setJMSPriority(i);
            m.setJMSExpiration(1000L + i);
            m.setJMSTimestamp(2000L + i);
            m.setIntProperty("n", i);
            m.setStringProperty("s", "v" + i);
            mm.addPart(mm.createMessagePart(m));
        }

        MultipartMessage got = receive(mm);
        // The receiver's body size equals the byte count the sender marshalled.
        assertEquals(mm.getEnvelope().getMessage().cap(), got.getBodySize());
        // Four content parts and four message parts.
        assertEquals(8, got.getPartCount());
        assertEquals("plain text", got.getPart("text").getContent());
        assertEquals("text/plain", got.getPart("text").getHeader().getContentType());
        assertArrayEquals(new byte[] {1, 2, 3}, got.getPart(1).getContentBytes());
        assertEquals("application/octet-stream", got.getPart(1).getHeader().getContentType());
        assertArrayEquals(new byte[] {4, 5}, got.getPart(2).getContentBytes());
        // The file part is found by its file name as content ID.
        assertEquals("file content", new String(got.getPart(file.getName()).getContentBytes(), StandardCharsets.US_ASCII));

        for (int i = 0; i < kinds.length; i++)
        {
            // Each message part comes back as the same class, with destination, reply-to, JMS
            // headers and both properties.
            javax.jms.Message m = got.getMessageFromPart(4 + i);
            assertEquals(kinds[i].getClass(), m.getClass());
            if (i % 2 == 0)
                assertEquals("queue" + i, ((javax.jms.Queue) m.getJMSDestination()).getQueueName());
            else
                assertEquals("topic" + i, ((javax.jms.Topic) m.getJMSDestination()).getTopicName());
            assertEquals("reply", ((javax.jms.Queue) m.getJMSReplyTo()).getQueueName());
            assertEquals("corr" + i, m.getJMSCorrelationID());
            assertEquals("type" + i, m.getJMSType());
            assertEquals(i, m.getJMSPriority());
            assertEquals(1000L + i, m.getJMSExpiration());
            assertEquals(2000L + i, m.getJMSTimestamp());
            assertEquals(i, m.getIntProperty("n"));
            assertEquals("v" + i, m.getStringProperty("s"));
        }
        assertEquals("inner text", ((javax.jms.TextMessage) got.getMessageFromPart(5)).getText());
        assertEquals("<a>1</a>", ((javax.jms.TextMessage) got.getMessageFromPart(6)).getText());
        // The nested multipart keeps its own part order.
        assertEquals("a b c", ids((MultipartMessage) got.getMessageFromPart(7)));
    }

    @Test
    public void readOnlyClearAndCopy() throws Exception
    {
        MultipartMessage got = receive(threeParts());
        got.setBodyReadOnly(true);
        assertTrue(got.isReadOnly());
        // Read-only covers the message's part list and each part's content.
        assertThrows(MessageNotWriteableException.class, () -> got.removePart(0));
        assertThrows(MessageNotWriteableException.class, () -> got.getPart(0).setContent("x", "text/plain"));
        got.clearReadOnly();
        got.getPart(0).setContent("x", "text/plain");
        got.removePart("c");

        TextMessage inner = new TextMessage();
        inner.setText("inner");
        got.addPart(got.createMessagePart(inner));
        // got now holds a (content x), b, and the text message part.
        MultipartMessage copy = (MultipartMessage) got.clone();
        // The copy drops b, so its message part is at index 1; the original keeps x and all three
        // parts, and the copy's inner message is another object with the same text.
        copy.getPart(0).setContent("copy", "text/plain");
        copy.removePart(1);
        assertEquals("x", got.getPart(0).getContent());
        assertEquals("a b null", ids(got));
        assertNotSame(inner, copy.getMessageFromPart(1));
        assertEquals("inner", ((javax.jms.TextMessage) copy.getMessageFromPart(1)).getText());

        // a received message copied before its parts are read
        MultipartMessage unread = receive(threeParts());
        // protectedClone of a message whose parts are still unread must still give the copy its
        // own parts.
        MultipartMessage unreadCopy = (MultipartMessage) unread.protectedClone();
        unreadCopy.getPart("a").setContent("changed", "text/plain");
        assertEquals("a-content", unread.getPart("a").getContent());
        assertEquals("changed", unreadCopy.getPart("a").getContent());

        // clearBody leaves no parts, and an empty message still marshals and arrives with none.
        got.clearBody();
        assertEquals(0, got.getPartCount());
        assertError("INVALID_INDEX", () -> got.removePart(0));
        assertEquals(0, receive(got).getPartCount());
    }

    @Test
    public void partContentAsObjectBytesAndStream() throws Exception
    {
        MultipartMessage mm = new MultipartMessage();
        Part text = mm.createPart();
        text.setContent("h\u00e9llo", "text/plain");
        // With this charset header the String content is encoded as UTF-16LE for getContentBytes
        // and getInputStream, while getContent and the data handler still give the String; é makes
        // the charset matter, as its two bytes in UTF-8 would differ.
        text.getHeader().setHeaderField(TypeConstants.HEADER_STRING_TYPE_CHARSET, "UTF-16LE");
        byte[] encoded = "h\u00e9llo".getBytes(StandardCharsets.UTF_16LE);
        assertArrayEquals(encoded, text.getContentBytes());
        assertArrayEquals(encoded, readAll(text.getInputStream()));
        assertEquals("h\u00e9llo", text.getDataHandler().getContent());
        mm.addPart(text);

        Part bytes = mm.createPart();
        bytes.setContent(new byte[] {9, 8});
        assertArrayEquals(new byte[] {9, 8}, readAll(bytes.getInputStream()));
        mm.addPart(bytes);

        Part handler = mm.createPart();
        // The part takes its content type from the data handler.
        handler.setDataHandler(new DataHandler("from a handler", "text/plain"));
        assertEquals("from a handler", handler.getContent());
        assertEquals("text/plain", handler.getHeader().getContentType());
        mm.addPart(handler);

        MultipartMessage got = receive(mm);
        // The charset header travels, so the receiver decodes the same String from the same bytes.
        assertEquals("h\u00e9llo", got.getPart(0).getContent());
        assertArrayEquals(encoded, readAll(got.getPart(0).getInputStream()));
        assertArrayEquals(new byte[] {9, 8}, got.getPart(1).getContentBytes());
        assertEquals("from a handler", got.getPart(2).getContent());
        got.getPart(1).setContent("replaced", "text/plain");
        // new String uses the default charset, which is enough because "replaced" is ASCII.
        assertEquals("replaced", new String(readAll(got.getPart(1).getInputStream())));
    }

    @Test
    public void newerContentReplacesOlder() throws Exception
    {
        Part part = new MultipartMessage().createPart();
        // The last setContent wins, for the bytes and for the data handler alike.
        part.setContent(new byte[] {1});
        part.setContent("text", "text/plain");
        assertArrayEquals("text".getBytes(), part.getContentBytes());
        assertEquals("text", part.getDataHandler().getContent());
        part.setContent(new byte[] {2});
        // Byte content comes back as a byte[] from both getContent and the handler.
        assertArrayEquals(new byte[] {2}, (byte[]) part.getContent());
        assertArrayEquals(new byte[] {2}, (byte[]) part.getDataHandler().getContent());

        File first = File.createTempFile("first", ".bin");
        File second = File.createTempFile("second", ".bin");
        Files.write(first.toPath(), new byte[] {1, 1});
        Files.write(second.toPath(), new byte[] {2, 2, 2});
        MultipartMessage mm = new MultipartMessage();
        Part file = mm.createPart(new DataHandler(new FileDataSource(first)));
        mm.addPart(file);
        // The handler set after this marshal is what the part's stream and the next send carry, so
        // an earlier marshal does not fix a part's content.
        mm.marshal();
        file.setDataHandler(new DataHandler(new FileDataSource(second)));
        assertArrayEquals(new byte[] {2, 2, 2}, readAll(file.getInputStream()));
        assertArrayEquals(new byte[] {2, 2, 2}, receive(mm).getPart(0).getContentBytes());
        first.delete();
        second.delete();
    }

    @Test
    public void partHeadersTravelWithThePart() throws Exception
    {
        MultipartMessage mm = threeParts();
        Header h = mm.getPart("a").getHeader();
        h.setContentType("text/html");
        h.setHeaderField("x-one", "1");
        h.setHeaderField("x-two", "2");
        // A removed field reads as null, and the two-argument form then gives its default.
        h.removeHeaderField("x-two");
        assertEquals("1", h.getHeaderField("x-one"));
        assertNull(h.getHeaderField("x-two"));
        assertEquals("default", h.getHeaderField("x-two", "default"));
        // Only the user field is listed, though a content type and ID are set too.
        assertEquals(Collections.singletonList("x-one"), Collections.list(h.getHeaderFieldNames()));
        // b is held by another part; a2 is free and accepted.
        assertError("CID_ALREADY_EXISTS", () -> h.setContentId("b"));
        h.setContentId("a2");
        Header b = mm.getPart("b").getHeader();
        b.setHeaderField("gone", "x");
        // removeAllHeaders drops gone, so the receiver finds no such field.
        b.removeAllHeaders();

        MultipartMessage got = receive(mm);
        Header gh = got.getPart(0).getHeader();
        // The part is reached by index because its content ID is now a2.
        assertEquals("a2", gh.getContentId());
        assertEquals("text/html", gh.getContentType());
        assertEquals("1", gh.getHeaderField("x-one"));
        assertNull(got.getPart("b").getHeader().getHeaderField("gone"));

        // a change after the body was read makes the next marshal send it
        got.getPart(1).getHeader().setHeaderField("x-late", "yes");
        assertEquals("yes", receive(got).getPart(1).getHeader().getHeaderField("x-late"));

        // receive marshals mm again, so this is a second receiver of the same parts.
        MultipartMessage readOnly = receive(mm);
        readOnly.setBodyReadOnly(true);
        Header rh = readOnly.getPart(0).getHeader();
        // Read-only covers header setters and removal as well.
        assertThrows(MessageNotWriteableException.class, () -> rh.setHeaderField("x", "y"));
        assertThrows(MessageNotWriteableException.class, () -> rh.setContentId("new"));
        assertThrows(MessageNotWriteableException.class, () -> rh.removeAllHeaders());
    }

    @Test
    public void wireFrameCarriesTheMessage() throws Exception
    {
        TextMessage text = new TextMessage();
        text.setText("framed");
        MultipartMessage mm = threeParts();
        // The multipart is marshalled so its body holds the parts; after that both messages go
        // through the loop in the same way.
        mm.marshal();
        for (Message sent : new Message[] {text, mm})
        {
            Envelope envelope = sent.getEnvelope();
            // syncEnvelopeData copies the body, body type and extended type into the frame; only
            // then is the frame synced and written.
            envelope.syncEnvelopeData();
            envelope.getMgram().sync();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            envelope.getMgram().writeMgramToStream(bos);

            IMgram mgram = MgramFactory.getMgramFactory().createMgram(new ByteArrayInputStream(bos.toByteArray()));
            // Null body and extended type make the envelope take both from the frame; the test
            // expects createMessage to pick the same message class the sender had.
            Message got = Message.createMessage(new Envelope(mgram, false, null, null));
            assertEquals(sent.getClass(), got.getClass());
            assertArrayEquals(envelope.getMessage().getBody(), got.getEnvelope().getMessage().getBody());
        }
        // Text that is not a frame and an empty stream both fail with EMgramFormatError.
        assertThrows(EMgramFormatError.class, () -> MgramFactory.getMgramFactory().createMgram(new ByteArrayInputStream("not a frame".getBytes())));
        assertThrows(EMgramFormatError.class, () -> MgramFactory.getMgramFactory().createMgram(new ByteArrayInputStream(new byte[0])));
    }

    // The rules the calls above rest on

    @Test
    public void reservedHeaderNamesStayOnTheSenderOnly() throws Exception
    {
        MultipartMessage mm = threeParts();
        mm.getPart(0).getHeader().setHeaderField("x-user", "u");
        MultipartMessage got = receive(mm);
        Header sent = mm.getPart(0).getHeader();
        // The sender's header answers the reserved names; CONTENT_XTYPE gives the class name of
        // the content.
        assertEquals("text/plain", sent.getHeaderField("CONTENT_TYPE"));
        assertEquals("a", sent.getHeaderField("CONTENT_ID"));
        assertEquals("java.lang.String", sent.getHeaderField("CONTENT_XTYPE"));
        // The receiver lists only the user field, so reserved names do not arrive as ordinary
        // fields.
        assertEquals(Collections.singletonList("x-user"), Collections.list(got.getPart(0).getHeader().getHeaderFieldNames()));
    }

    @Test
    public void receivedPartsRefuseAContentIdAnotherPartHolds() throws Exception
    {
        MultipartMessage got = receive(threeParts());
        // The test relies on a received part also being a Header.
        Header asHeader = (Header) got.getPart("a");
        assertError("CID_ALREADY_EXISTS", () -> asHeader.setContentId("c"));
        Part added = got.createPart("d", "text/plain");
        got.addPart(added);
        // A part added after arrival is checked against the received ones too; its content ID
        // stays unset, so it shows as null.
        assertError("CID_ALREADY_EXISTS", () -> added.getHeader().setContentId("b"));
        assertEquals("a b c null", ids(got));
    }

    @Test
    public void receivedBodyIsReadLazilyAndGetBodySizeMarksItForRewrite() throws Exception
    {
        MultipartMessage mm = threeParts();
        mm.marshal();
        byte[] body = mm.getEnvelope().getMessage().getBody();

        // only the version and part count are read on arrival
        byte[] truncated = java.util.Arrays.copyOf(body, 12);
        MultipartMessage broken = new MultipartMessage(new Envelope(new progress.message.zclient.Message(truncated)));
        assertEquals(3, broken.getPartCount());
        assertThrows(JMSException.class, () -> broken.getPart(0));

        // a body read by getPart is sent as it came; after getBodySize it is written anew
        byte[] padded = java.util.Arrays.copyOf(body, body.length + 3);
        MultipartMessage read = new MultipartMessage(new Envelope(new progress.message.zclient.Message(padded)));
        // After only getPart, marshal sends the body as it came, padding included.
        read.getPart(0);
        read.marshal();
        assertEquals(padded.length, read.getEnvelope().getMessage().cap());
        MultipartMessage sized = new MultipartMessage(new Envelope(new progress.message.zclient.Message(padded)));
        // getBodySize reports the received size, padding included, yet the following marshal
        // writes the body anew without the padding.
        assertEquals(padded.length, sized.getBodySize());
        sized.marshal();
        assertEquals(body.length, sized.getEnvelope().getMessage().cap());
        assertEquals("a b c", ids(sized));
    }
}
