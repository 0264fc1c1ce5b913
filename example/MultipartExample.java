/*
 * Builds a multipart message from the files named on the command line, passes it through its wire
 * frame as bytes the way a transport would, and prints what arrives. Parts are added in a fixed
 * order: a text note, one part per file, a TextMessage, then an XMLMessage. The read-back code
 * relies on that order and on the note's content id.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import progress.message.jclient.Part;
import progress.message.jimpl.Message;
import progress.message.jimpl.TextMessage;
import progress.message.jimpl.xmessage.MultipartMessage;
import progress.message.jimpl.xmessage.XMLMessage;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.zclient.Envelope;

/**
 * Sends the named files as parts of a multipart message, beside a text part, a TextMessage and an
 * XMLMessage, through the wire frame as a transport would, and prints the parts that arrive.
 */
public class MultipartExample
{
    public static void main(String[] args) throws Exception
    {
        if (args.length == 0)
        {
            System.out.println("usage: java -cp <library classpath> example/MultipartExample.java FILE...");
            return;
        }
        MultipartMessage sent = new MultipartMessage();
        Part note = sent.createPart(args.length + " file(s) attached", "text/plain");
        note.getHeader().setContentId("note");
        sent.addPart(note);
        for (String name : args)
            sent.addPart(sent.createPart(new DataHandler(new FileDataSource(name))));
        TextMessage text = new TextMessage();
        text.setText("an embedded text message");
        sent.addPart(sent.createMessagePart(text));
        XMLMessage xml = new XMLMessage();
        xml.setText("<order><item>pen</item></order>");
        sent.addPart(sent.createMessagePart(xml));
        sent.marshal();

        // The transport's part: the sender's frame as bytes, and a message built from the frame read back.
        Envelope envelope = sent.getEnvelope();
        envelope.syncEnvelopeData();
        // writeMgramToStream writes only the frame laid out by the last sync, and throws if there
        // was none, so this sync must come after the envelope data is synced and before the write.
        envelope.getMgram().sync();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        envelope.getMgram().writeMgramToStream(wire);
        IMgram mgram = MgramFactory.getMgramFactory().createMgram(new ByteArrayInputStream(wire.toByteArray()));
        // createMessage returns a MultipartMessage only when the frame carries an extended type,
        // so this cast depends on that type surviving the round trip.
        MultipartMessage received = (MultipartMessage) Message.createMessage(new Envelope(mgram, false, null, null));

        // The count is the number of files plus three, so two files give five parts.
        System.out.println("received " + received.getPartCount() + " parts in a frame of " + wire.size() + " bytes");
        for (int i = 0; i < received.getPartCount(); i++)
        {
            Part part = received.getPart(i);
            System.out.println(i + ": id=" + part.getHeader().getContentId() + " type=" + part.getHeader().getContentType()
                               + " size=" + part.getContentBytes().length);
        }
        System.out.println("text part: " + received.getPart("note").getContent());
        // The XMLMessage was added last, so with five parts it sits at index 4.
        XMLMessage order = (XMLMessage) received.getMessageFromPart(received.getPartCount() - 1);
        System.out.println("XML item: " + order.getDocument().getElementsByTagName("item").item(0).getTextContent());
    }
}
