package unnamed;

import java.awt.Component;
import java.awt.Cursor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.xerces.dom.AttrImpl;
import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** XSLTransformer uses JAXP for XSL transformations and
 *can prompt for processing instruction parameter values associated 
 *with the XSLT sheet.<br>
 */
public class XSLTransformer {

  /**
   * Static member for re-using Transformer factory instance
   */
  public static TransformerFactory tFactory =
    TransformerFactory.newInstance();

  /** Transform a given node using a given xsltURL and params values.
   * The result is normalized, so that there are no consecutive
   * text node siblings.
   *	@param root node to be transformed (could be entire document
   *	or a document-fragment below the root).
   *	@param xsltURL actual XSLT file to be used for transformation.
   */
  public static Document transform(Node root, String xsltURL,
				   Component component) 
    throws 
    TransformerException,
    TransformerConfigurationException,
    FileNotFoundException, 
    IOException,
    CreationException, 
    GenericParseException { 
    // Get transformer's associated Source.
    StreamSource xslt = new StreamSource(xsltURL);
    // Get a Transformer
    Transformer transformer = tFactory.newTransformer(xslt);
    DOMSource domSource = new DOMSource(root);
    DOMResult domResult = new DOMResult();
    // Get appropriate processing instruction's 'interactive-params' value.
    // Get ArborPIHandler to get XSLT-specific PI 'interactive-params'.
    // var contains processing instruction name-value pairs
    ArborPIHandler arborPI = new ArborPIHandler();
    // The stylesheet is read a second time with SAX only to pick up its processing instruction.
    // Its interactive-params value is a comma-separated list of parameter names.
    SAXParserWrapper.parse(xsltURL, arborPI);
    String paramList = arborPI.getProperty("interactive-params");
    Map params = new HashMap();
    ResourceBundle messages = TextManager.getMessages();
    MessageFormat mf = new MessageFormat(messages.getString("XSLParam"));
    if (paramList != null) {
      StringTokenizer toks = new StringTokenizer(paramList, ",");
      while (toks.hasMoreTokens()) {
	String key = toks.nextToken().trim();
	// Names ending in "file" or "url", in any case, get a file chooser and pass the chosen URL as
	// a string; all other names get a text prompt.
	String keyTest = key.toLowerCase();
	if (keyTest.equals("file") ||
	    keyTest.equals("url") ||
	    keyTest.endsWith("file") ||
	    keyTest.endsWith("url")) {
	  URL url = CommonGUI.getURL(mf.format(new Object[] { key }),
				     "xml", messages.getString("XMLDocuments"));
	  // A cancelled chooser sets no parameter, so the stylesheet's own default applies.
	  if (url != null) {
	    params.put(key, url.toExternalForm());
	  }
	} else {
	  JTextField value = new JTextField(20);
	  Box inputBox = Box.createVerticalBox();
	  inputBox.add(new JLabel( mf.format(new Object[] { key }) ));
	  inputBox.add(Box.createVerticalStrut(12));
	  inputBox.add(value);
	  new TextComponentDropTarget(value);
	  int res = JOptionPane.showOptionDialog
	    (null, new Object[] { inputBox }, "XSL", JOptionPane.OK_CANCEL_OPTION,
	     JOptionPane.PLAIN_MESSAGE, null, null, null);
	  // Cancel or an empty entry likewise leaves the parameter unset.
	  if (res == JOptionPane.OK_OPTION) {
	    String text = value.getText();
	    if (text != null && !text.equals("")) {
	      params.put(key, text);
	    }
	  }
	}
      }
    }
    // The wait cursor is set only after all prompts have closed.
    if (component != null) {
      component.requestFocus();
      component.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      component.repaint();
    }
    for (Iterator iterator = params.keySet().iterator();
	 iterator.hasNext(); ) {
      String key = (String)iterator.next();
      String value = (String)params.get(key);
      transformer.setParameter(key, value);
    }
    // Transform Source
    try {
      transformer.transform(domSource, domResult);
    } catch (StackOverflowError soe) {
      if (component != null)
        component.setCursor(Cursor.getDefaultCursor());
      throw new CreationException("Stack overflow: too much recursion can be a bad thing.");
    } catch (TransformerException te) {
      if (component != null)
        component.setCursor(Cursor.getDefaultCursor());
      throw te;
    }
    // Merges the adjacent text nodes the transformer can leave in the result.
    normalize(domResult.getNode());
    Properties props = transformer.getOutputProperties();
    String systemID = props.getProperty("doctype-system");
    String publicID = props.getProperty("doctype-public");
    // A DOMResult carries no doctype even when the stylesheet declares one, so the result is
    // rebuilt in a new document that has it.
    if (systemID != null) {
      try {
	// Rebuild the result in a new document carrying the output doctype
	Element newRoot = ((Document)domResult.getNode()).getDocumentElement();
	String qName = newRoot.getNodeName();
	DOMImplementation domImpl = new DOMImplementationImpl();
	DocumentType docType = 
	  domImpl.createDocumentType(qName, publicID, systemID);
	Document newDoc = domImpl.createDocument(newRoot.getNamespaceURI(),
						 qName, docType);
	Element newDocRoot = newDoc.getDocumentElement();
	// Root attributes and children are imported one by one because the new document already has
	// its own root element.
	NamedNodeMap attrs = newRoot.getAttributes();
	for (int i=0; i<attrs.getLength(); i++) {
	  Attr attr = (Attr)newDoc.importNode(attrs.item(i), true);
	  newDocRoot.setAttributeNode(attr);
	}
	NodeList nl = newRoot.getChildNodes();
	for (int i=0; i<nl.getLength(); i++) {
	  newDocRoot.appendChild(newDoc.importNode(nl.item(i), true));
	}
	// Collect the names of attributes the source left unspecified, then drop every name marked
	// TRUE because it is specified somewhere.
	Map map = getDefaultAttributes(root, new HashMap());
	List keys = new ArrayList(map.keySet());
	for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
	  Object key = iterator.next();
	  if (map.get(key) == Boolean.TRUE) {
	    map.remove(key);
	  }
	}
	// Matching is by attribute name only, on any element of the new document.
	setDefaultAttributes(newDoc, map);
	if (component != null) {
	  component.setCursor(Cursor.getDefaultCursor());
	}
	return newDoc;
      } catch (Exception e) {
	System.err.println("Failed making transformed doc holder!");
	e.printStackTrace();
      }
    }
    if (component != null) {
      component.setCursor(Cursor.getDefaultCursor());
    }
    return (Document)domResult.getNode();
  }


  /* Return a Mapping of non-specified attributes encountered; if the
   * value is Boolean.TRUE, then the attribute was found specified and no
   * default status needs to be set for that attribute. 
   */
  private static Map getDefaultAttributes(Node root,
					  Map defaultAttrMap) {
    // Attributes are gathered from root's children downward; root's own attributes are not read.
    if (!root.hasChildNodes()) {
      return defaultAttrMap;
    }
    NodeList nl = root.getChildNodes();
    // Need to first register any specified attrs 
    // and not otherwise specified ones.
    for (int i=0; i<nl.getLength(); i++) {
      Node n = nl.item(i);
      // If an element node, look for attrs
      if (n.getNodeType() == Node.ELEMENT_NODE) {
	NamedNodeMap atts = n.getAttributes();
	for (int j=0; j<atts.getLength(); j++) {
	  Attr att = (Attr)atts.item(j);
	  String key = att.getName();
	  // A specified occurrence pins the name to TRUE for good; an unspecified one keeps its Attr
	  // only until that happens.
	  if (att.getSpecified()) { // encounter a specified one
	    defaultAttrMap.put(key, Boolean.TRUE);
	  } else {
	    Object val = defaultAttrMap.get(key);
	    if (val != Boolean.TRUE) {
	      defaultAttrMap.put(key, att);
	    }
	  }
	}
      }
      // Merge in the attributes found below the child
      Map newAttrMap = getDefaultAttributes(n, defaultAttrMap);
      List keys = new ArrayList(newAttrMap.keySet());
      for (Iterator iterator = keys.iterator(); iterator.hasNext(); ) {
	String key = (String)iterator.next();
	if (defaultAttrMap.get(key) != Boolean.TRUE) { // yet to be specified
	  defaultAttrMap.put(key, newAttrMap.get(key));
	}
      }
    }
    return defaultAttrMap;
  }
  
  private static void setDefaultAttributes(Node root,
					   Map defaultAttrMap) {
    if (!root.hasChildNodes()) {
      return;
    }
    NodeList nl = root.getChildNodes();
    // Mark attributes found in the map as not specified.
    for (int i=0; i<nl.getLength(); i++) {
      Node n = nl.item(i);
      // If an element node, look for attrs
      if (n.getNodeType() == Node.ELEMENT_NODE) {
	NamedNodeMap atts = n.getAttributes();
	for (int j=0; j<atts.getLength(); j++) {
	  Attr att = (Attr)atts.item(j);
	  String key = att.getName();
	  if (defaultAttrMap.get(key) != null) {
	    // Requires Xerces AttrImpl nodes, which newDoc has because it comes from
	    // DOMImplementationImpl.
	    AttrImpl attImp = (AttrImpl)att;
	    attImp.setSpecified(false);
	  }
	}
      }
      setDefaultAttributes(n, defaultAttrMap);
    }
    return;
  }
  
  /**
   * Leaf nodes return early; other nodes merge their text children and recurse.
   */
  private static void normalize(Node root) {
    if (!root.hasChildNodes()) {
      return;
    }
    root.normalize();
    NodeList nl = root.getChildNodes();
    for (int i=0; i<nl.getLength(); i++) {
      normalize(nl.item(i));
    }
    return;
  }
  
}
