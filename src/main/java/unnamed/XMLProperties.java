package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * XMLProperties is a class whose instances maintain a set of properties
 * in an XML file format, mirroring the Java Properties file layout with
 * appropriate hierarchy. For example:<br>
 * <code>savedSettings.mainWindowX=30</code><br>
 * would be formatted as:
 * <code>
 * &lt;savedSettings&gt;<br>&nbsp;&nbsp;&lt;mainWindowX&gt;30&lt;/mainWindowX&gt<br>&lt;/savedSettings&gt;<br>
 * </code>
 */
public class XMLProperties extends Properties implements ContentHandler {

  /**
   * Holds element names from just below <properties> down to the current one. It is created fresh
   * by each load, so the handler methods work only during load.
   */
  private Stack keyNS;
  private String value;
  private Serializer serializer = new Serializer(null);

  /**
   * Constructs a new, empty Properties object.
   */
  public XMLProperties() {
    super();
  }

  /**
   * Constructs a new, empty Properties object with the specified defaults.
   */
  public XMLProperties(Properties defaults) {
    super(defaults);
  }

  /**
   * Receive notification of the beginning of an element. 
   */
  public void startElement(String namespaceURI, String localName,
			   String qName, Attributes atts) throws SAXException {
    value = "";
    // The root element contributes no key segment.
    if (!qName.equals("properties")) {
      keyNS.push(qName);
    }
  }

  /**
   * Receive notification of the end of an element. 
   */
  public void endElement(String namespaceURI, String localName,
			 String qName) throws SAXException {
    if (!qName.equals("properties")) {
      // The text is trimmed so layout indentation is not stored. Whitespace between child
      // elements trims to "", so container elements do not become properties of their own.
      value = value.trim();
      if (!value.equals("")) {
	// Join the open element names with dots: <savedSettings><mainWindowX> gives
	// "savedSettings.mainWindowX".
	StringBuffer key = new StringBuffer();
	for (int i=0; i<keyNS.size(); i++) {
	  key.append(keyNS.get(i));
	  if (i<keyNS.size()-1) { // not last item
	    key.append(".");
	  }
	}	
	setProperty(key.toString(), value);
      }
      keyNS.pop();
      value = "";
    } 
  }

  /**
   * Receive notification of character data inside an element.
   */
  public void characters(char[] ch, int start, int length) {
    // The parser may split one text over several calls (at each &amp; for one), so they add up.
    value += new String(ch, start, length);
  }

  /**
   * Not used.
   */
  public void setDocumentLocator(Locator locator) {
  }

  /**
   * Not used.
   */
  public void startDocument() {
  }

  /**
   * Not used.
   */
  public void endDocument() {
  }

  /**
   * Not used: no namespaces.
   */
  public void startPrefixMapping(String prefix, String uri) {
  }

  /**
   * Not used: no namespaces.
   */
  public void endPrefixMapping(String prefix) {
  }

  /**
   * Character(s) appearing in element-only content; ignored.
   */
  public void ignorableWhitespace(char[] ch, int start, int length) {
  }

  /**
   * No processing-instruction handling, so this is meaningless.
   */
  public void processingInstruction(String target, String data) {
  }

  /**
   * No entities, so this is meaningless.
   */
  public void skippedEntity(String name) {
  }

  /**
   * Load the properties from XML.
   */
  public synchronized void load(InputStream inStream) throws IOException {
    // use SAX to read the properties from XML
    keyNS = new Stack();
    try {
      // Parse errors are swallowed; properties read before the error stay loaded.
      SAXParserWrapper.parse(new InputSource(inStream), this);
    } catch (GenericParseException spe) {}
  }

  /**
   * Load the properties from the standard Java properties format.
   */
  public void loadLegacy(InputStream inStream) throws IOException {
    // Reads the plain key=value format of java.util.Properties.
    super.load(inStream);
  }

  /**
   * Store the properties out as XML, with a header included as a
   * comment.
   */
  public synchronized void store(OutputStream outStream, String header) 
    throws IOException {
    Document doc = xmlize();
    // The header becomes an XML comment placed ahead of the root element.
    doc.insertBefore(doc.createComment(header), 
		     doc.getDocumentElement());
    serializer.serialize(doc, outStream, 72, true);
  }

  /**
   * Store the properties out as XML, with a header included as a
   * comment.
   */
  public synchronized void store(Writer writer, String header) 
    throws IOException {
    Document doc = xmlize();
    doc.insertBefore(doc.createComment(header), 
		     doc.getDocumentElement());
    serializer.serialize(doc, writer, 72, true);
  }

  /**
   * Construct an XML document from the properties, using DOM.
   */
  public Document xmlize() {
    DOMImplementation domImpl = new DOMImplementationImpl();
    Document doc = domImpl.createDocument(null, "properties", null);
    List keys = new ArrayList(this.keySet());
    // sort the keys via a list
    Collections.sort(keys);
    for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
      String key = (String)iterator.next();
      StringTokenizer toks = new StringTokenizer(key, ".");
      Element e = doc.getDocumentElement();
      while (toks.hasMoreTokens()) {
	String tok = toks.nextToken();
	// Looks up existing elements by name among the descendants, and reuses the first one in
	// document order that is a direct child.
	NodeList nl = e.getElementsByTagName(tok);
	int i = 0;
	while (i < nl.getLength() && nl.item(i).getParentNode() != e) i++;
	if (i == nl.getLength()) {
	  Element ce = doc.createElement(tok);
	  e.appendChild(ce);
	  e = ce;
	} else {
	  e = (Element)nl.item(i);
	}
      }
      // The value text goes into the innermost element of the dotted path.
      e.appendChild(doc.createTextNode(getProperty(key)));
    }
    return doc;
  }

}
