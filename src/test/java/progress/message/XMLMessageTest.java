/*
 * Exercises XMLMessage from outside the library's packages: its text, the DOM Document parsed from
 * it, and a SAX input source over it. The tests check that text and Document stay in step
 * whichever was set last, that parser settings such as namespace awareness and builder factory
 * take effect, that copies do not share a Document, and how read-only state limits each form.
 * Errors are matched with MultipartMessageTest.assertError.
 */
package progress.message;

import static org.junit.Assert.*;
import static progress.message.MultipartMessageTest.assertError;

import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import progress.message.jimpl.xmessage.MultipartMessage;
import progress.message.jimpl.xmessage.XMLMessage;

/** XMLMessage as text, as a Document and through SAX, used as a caller outside the library's packages. */
public class XMLMessageTest
{
    /**
     * A prefixed root in the urn:orders namespace; whether the root reports that URI shows whether
     * the parse was namespace aware.
     */
    static final String NS_XML = "<p:order xmlns:p=\"urn:orders\"><p:item>pen</p:item></p:order>";

    @Test
    public void textInAndOut() throws Exception
    {
        XMLMessage xm = new XMLMessage();
        assertNull(xm.getText());
        xm.setText("<a/>");
        assertEquals("<a/>", xm.getText());
        xm.setText("<b>two</b>");
        assertEquals("<b>two</b>", xm.getText());
        // The Document is taken while writable so setDocument has an argument once the body is
        // read-only.
        Document doc = xm.getDocument();
        xm.setBodyReadOnly(true);
        assertThrows(MessageNotWriteableException.class, () -> xm.setText("<c/>"));
        assertThrows(MessageNotWriteableException.class, () -> xm.setDocument(doc));
        // clearBody lets the text be set again.
        xm.clearBody();
        assertNull(xm.getText());
        xm.setText("<c/>");
        assertEquals("<c/>", xm.getText());
    }

    @Test
    public void documentReadEditedAndSet() throws Exception
    {
        XMLMessage xm = new XMLMessage();
        xm.setText("<order><item>pen</item></order>");
        Document doc = xm.getDocument();
        assertEquals("order", doc.getDocumentElement().getNodeName());
        Element qty = doc.createElement("qty");
        qty.setTextContent("2");
        doc.getDocumentElement().appendChild(qty);
        // An edit to the returned Document shows in getText, so the message keeps that Document
        // rather than a copy.
        assertTrue(xm.getText(), xm.getText().contains("<item>pen</item><qty>2</qty>"));

        XMLMessage plain = new XMLMessage();
        plain.setText(NS_XML);
        // Without setNamespaceAware the root reports no namespace URI.
        assertNull(plain.getDocument().getDocumentElement().getNamespaceURI());
        XMLMessage aware = new XMLMessage();
        aware.setNamespaceAware(true);
        aware.setText(NS_XML);
        assertEquals("urn:orders", aware.getDocument().getDocumentElement().getNamespaceURI());

        XMLMessage set = new XMLMessage();
        set.setDocument(doc);
        assertTrue(set.getText().contains("<qty>2</qty>"));

        XMLMessage malformed = new XMLMessage();
        malformed.setText("<open>");
        assertError("XMLMESSAGE_002", malformed::getDocument);
        // Setting the DOM message class on xm, which already has a Document, fails; an unknown
        // class name is accepted when set and fails only when setDocument needs it.
        assertError("XMLMESSAGE_006", () -> xm.setXMLdomMessageClassname("progress.message.jimpl.xmessage.XMLdomMessageImpl"));
        XMLMessage unknown = new XMLMessage();
        unknown.setXMLdomMessageClassname("no.such.DomMessage");
        assertError("XMLMESSAGE_005", () -> unknown.setDocument(doc));
    }

    @Test
    public void builderFactorySetBeforeGetDocumentParses() throws Exception
    {
        // The test expects the Document's package to follow the factory: replacing the factory
        // suffix with dom turns org.apache.xerces.jaxp.DocumentBuilderFactoryImpl into
        // org.apache.xerces.dom.
        String[] factories = {"org.apache.xerces.jaxp.DocumentBuilderFactoryImpl",
                              "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl"};
        try
        {
            for (String factory : factories)
            {
                XMLMessage xm = new XMLMessage();
                xm.setDocumentBuilderFactory(factory);
                assertEquals(factory, xm.getDocumentBuilderFactory());
                xm.setText("<a/>");
                String domPackage = factory.replace("jaxp.DocumentBuilderFactoryImpl", "dom");
                assertEquals(domPackage, xm.getDocument().getClass().getPackage().getName());
            }
        }
        finally
        {
            // The reset goes through a fresh message, so the factory setting is not tied to one
            // instance; finally keeps a failed assertion from leaving it set for other tests.
            new XMLMessage().setDocumentBuilderFactory(null);
        }
    }

    @Test
    public void saxInputSourceOnlyWhenReadOnly() throws Exception
    {
        XMLMessage xm = new XMLMessage();
        xm.setText("<list><i>1</i><i>2</i></list>");
        // A SAX input source is refused while the body is writable.
        assertThrows(MessageNotReadableException.class, xm::getSAXInputSource);
        xm.setBodyReadOnly(true);
        InputSource source = xm.getSAXInputSource();
        assertEquals("org.apache.xerces.jaxp.SAXParserFactoryImpl", xm.getSAXParserFactory());
        int[] items = {0};
        // The handler counts start tags named i; the one-element array holds the count because an
        // anonymous class can change only an effectively final local's contents.
        SAXParserFactory.newInstance(xm.getSAXParserFactory(), null).newSAXParser().parse(source, new DefaultHandler()
        {
            public void startElement(String uri, String local, String qName, Attributes atts)
            {
                if (qName.equals("i"))
                    items[0]++;
            }
        });
        assertEquals(2, items[0]);
    }

    @Test
    public void copiesGiveTheSameText() throws Exception
    {
        XMLMessage text = new XMLMessage();
        text.setText("<a>1</a>");
        XMLMessage textCopy = (XMLMessage) text.clone();
        assertEquals("<a>1</a>", text.getText());
        assertEquals("<a>1</a>", textCopy.getText());

        XMLMessage dom = new XMLMessage();
        dom.setText("<a>1</a>");
        // The attribute set before the clone shows in both; the one set after reaches only the
        // original, so the copy holds no shared Document.
        Element held = dom.getDocument().getDocumentElement();
        held.setAttribute("k", "v");
        XMLMessage domCopy = (XMLMessage) dom.clone();
        assertTrue(dom.getText().contains("<a k=\"v\">1</a>"));
        assertEquals(dom.getText(), domCopy.getText());
        held.setAttribute("k", "after the copy");
        assertTrue(dom.getText().contains("after the copy"));
        assertFalse(domCopy.getText().contains("after the copy"));
    }

    @Test
    public void xmlMessageTravelsInAMultipart() throws Exception
    {
        XMLMessage xm = new XMLMessage();
        xm.setText("<order><item>pen</item></order>");
        // Parsing before sending makes the message hold a Document, checking that this form also
        // arrives with the right class and content.
        xm.getDocument();
        MultipartMessage mm = new MultipartMessage();
        mm.addPart(mm.createMessagePart(xm));
        javax.jms.Message got = MultipartMessageTest.receive(mm).getMessageFromPart(0);
        assertEquals(XMLMessage.class, got.getClass());
        assertEquals("pen", ((XMLMessage) got).getDocument().getElementsByTagName("item").item(0).getTextContent());
    }

    // The rules the calls above rest on

    @Test
    public void textAndDocumentReplaceEachOther() throws Exception
    {
        XMLMessage xm = new XMLMessage();
        xm.setText("<old/>");
        xm.getDocument();
        // Text set after a parse replaces the Document, and the next getDocument reflects it.
        xm.setText("<new/>");
        assertEquals("<new/>", xm.getText());
        assertEquals("new", xm.getDocument().getDocumentElement().getNodeName());

        xm.clearBody();
        assertNull(xm.getText());

        XMLMessage other = new XMLMessage();
        other.setText("<other/>");
        xm.setText("<replaced/>");
        // A Document set after text replaces that text.
        xm.setDocument(other.getDocument());
        assertTrue(xm.getText().contains("<other/>"));
    }

    @Test
    public void namespaceSettingChangedAfterAParseParsesAgain() throws Exception
    {
        XMLMessage xm = new XMLMessage();
        xm.setText(NS_XML);
        Document plain = xm.getDocument();
        plain.getDocumentElement().setAttribute("edited", "yes");
        // Later calls return the same Document, edits included.
        assertSame(plain, xm.getDocument());
        // Changing namespace awareness after a parse gives a namespace-aware root, yet the edit
        // made on the earlier Document is kept.
        xm.setNamespaceAware(true);
        Element root = xm.getDocument().getDocumentElement();
        assertEquals("urn:orders", root.getNamespaceURI());
        assertEquals("yes", root.getAttribute("edited"));
    }
}
