package unnamed;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The XLink class provides an abstract representation of an XLink,
 * as if such existed in the wild. 
 */
public class XLink {
  private String href;
  private String document;
  private String fragment;
  private Node linkingNode;
  private int show;
  private ResourceBundle messages;

  static final int NEW = 0;
  static final int EMBED = 1;
  static final int OTHER = 2;

  /** Construct an empty XLink */
  public XLink() {
    href = null;
    show = NEW;
    linkingNode = null;
    initialize();
  }

  /** Construct an XLink from an href */
  public XLink(String href) {
    this.href = href;
    show = NEW;
    linkingNode = null;
    initialize();
  }

  /** Construct an XLink from an href and one of the show types: NEW, EMBED, or OTHER. */
  public XLink(String href, int show) {
    this.href = href;
    this.show = show;
    linkingNode = null;
    initialize();
  }

  /** Construct an XLink from an element with an xlink:href attribute */
  public XLink(Element e) {
    // Only an xlink:show of "other" selects OTHER. Every other value, "embed" included, becomes
    // NEW, so EMBED can be set only through the int constructor.
    this.href = e.getAttribute("xlink:href");
    if (e.getAttribute("xlink:show").equals("other")) {
      show = OTHER;
    } else {
      show = NEW;
    }
    linkingNode = e;
    initialize();
  }

  /** Construct an XLink from an element node with an xlink:href attribute */
  public XLink(Node n) {
    // The node must be an Element; any other node type fails here with a ClassCastException.
    Element e = (Element) n;
    this.href = e.getAttribute("xlink:href");
    if (e.getAttribute("xlink:show").equals("other")) {
      show = OTHER;
    } else {
      show = NEW;
    }
    linkingNode = n;
    initialize();
  }

  private void initialize() {
    messages = TextManager.getMessages();
  }

  /** Return <code>true</code> if the XLink's href value is an XPTR. */
  public boolean isXPTR() {
    if (href == null) {
      return false;
    }
    // StringTokenizer drops empty tokens, so only an href with exactly one '#' and text on both
    // sides counts. "doc.xml#frag" splits into "doc.xml" and "frag", while "#frag" and "a#b#c"
    // return false.
    StringTokenizer divs = new StringTokenizer(href,"#");
    if (divs.countTokens() == 2) {
    // These fields act as a cache filled as a side effect. They are never cleared, so a later
    // false result leaves earlier values in place.
    document = divs.nextToken();
    fragment = divs.nextToken();
    return true;
    }
    return false;
  }
  
  /** Return the document part of an XPTR. */
  public String getDocumentPart() {
    // Parses lazily; the part stays null when the href is not a two-part XPTR.
    if (document == null) {
      isXPTR();
    }
    return document;
  }  
  
  /** Return the fragment part of an XPTR. */
  public String getFragmentPart() {
    if (fragment == null) {
      isXPTR();
    }
    return fragment;
  }

  /** Return a href attribute value */
  public String getHREF() {
    return href;
  }

  /** Return true if the href is null or is the empty string. */
  public boolean isVoid() {
    if (href == null || href.equals("")) {
      return true;
    }
    return false;
  }
  
  /** Return true if the href is a relative (no protocol).
   */
  public boolean isRelative() {
    // A colon anywhere marks the href as not relative, so "C:x" and "a/b:c" both count as full
    // references.
    if (href == null || href.indexOf(":") > -1) {
      return false;
    }
    return true;    
  }

  /** Activate the XLink, resolving the href in the context of the
   * passed-in ContentOwner. Fragment references are shown in the
   * target document's panel (show OTHER) or in a new ContentFrame.
   * Other hrefs are located and opened according to their mime-type:
   * images in an ImageFrame, XML documents in a new application window,
   * anything else is sent to an external browser.
   */
  public Object open(ContentOwner owner) {

    if (isVoid()) {
      Toolkit.getDefaultToolkit().beep();
      return null;
    }

    Catalog catalog = DOMParserWrapper.getCatalog();
    catalog.getRealDocBase(owner);

    // Any '#' makes this an internal reference; the show value then decides between jumping to the
    // node in its own panel and opening a separate frame.
    if (href.indexOf("#") > -1) { // It's an internal reference
      ArborPanel text;
      switch (show) {
      case OTHER:
        if (document == null) {
          isXPTR();
        }
        text = TextManager.getArborPanel(document);
        // If no panel is registered under the document part, opening it as a plain href is
        // expected to register one. A second miss returns null without a dialog.
        if (text == null) { // Try loading the file as an xml document
          XLink xlink = new XLink(document);
          xlink.open(owner);
          text = TextManager.getArborPanel(document);
          if (text == null) {
            return null;
          }
        }
        Node node = text.getQueryTable().query(LinkTool.getXPath(fragment));
        if (node == null) {
          java.awt.Toolkit.getDefaultToolkit().beep();
          CommonGUI.errorDialog("FailedXPathQuery", null);
          return null;
        }
        TreePath viewPaths [] = new TreePath[1];
        viewPaths[0] = ArborPanel.makePath(node);
        text.setView(viewPaths);
        // Climb to the first enclosing Window and show it, so a jump into a hidden window becomes
        // visible.
        Container parent = text;
        while ( (parent = parent.getParent()) != null) {
          if (parent instanceof Window)  {
            ((Window)parent).setVisible(true);
            break;
          }
        }
        return text;
      default:
        // NEW and EMBED both land here and render the linked node in a new ContentFrame.
        LinkTool nlt =
          new LinkTool(owner.getArborPanel(), owner.getDocument());
        Node linked = nlt.getLinkedNode(this, null, false);
        if (linked == null) {
          java.awt.Toolkit.getDefaultToolkit().beep();
          String msg = messages.getString("FailedXPathQuery");
          owner.getArborPanel().status(msg, ArborPanel.WARN);
          return null;
        }
        // Falls back to the calling owner when the link resolves inside its own document.
        ContentOwner linkOwner = nlt.getLinkedText();
        if (linkOwner == null) {
          linkOwner = owner;
        }
        ContentFrame cf =
          new ContentFrame(TextManager.getWindowManager(),
                           href, linkOwner, false, linkOwner.getXMLFilename());
        cf.render(new Node [] { linked });
        return cf;
      }
    } else { // It's an external reference
      URL url = null;
      try {
        url = locate(owner);
      } catch (MalformedURLException mue) {
        CommonGUI.errorDialog("InvalidURLError", null);
        return null;
      }
      // Spaces are encoded as '+'. If the rewritten string is rejected, the URL with spaces is
      // kept.
      if (url.toExternalForm().indexOf(" ") > -1) {
        try {
          url = new URL(url.toExternalForm().replace(' ', '+'));
        } catch (MalformedURLException mue) { System.err.println(mue); }
      }
      // An href that asks the Scaler of the imagebase setting for a page opens the Digilib viewer.
      String scaler = TextManager.getProperty("imagebase", "");
      if (!scaler.equals("") && url.toExternalForm().startsWith(scaler + "?")) {
        String query = "&" + url.toExternalForm().substring(scaler.length() + 1) + "&";
        int page = query.matches(".*&pn=\\d+&.*") ? Integer.parseInt(query.replaceFirst(".*&pn=(\\d+)&.*", "$1")) : 1;
        return new DigilibClient(TextManager.getWindowManager(), scaler, query.replaceFirst(".*&fn=([^&]*)&.*", "$1"),
                                 page, href, owner, messages, true);
      }
      ArborPanel  panel = owner.getArborPanel();

      String mimeType = "";
      try {
        // A ".xml" suffix avoids opening a connection just to read the content type.
        if (url.toString().endsWith(".xml")) {
          mimeType = "text/xml";
        } else {
          mimeType = url.openConnection().getContentType();
        }
      } catch (IOException ioe) { }
      if (mimeType == null) {
        mimeType = "unknown";
      }
      panel.status("MIME type = " + mimeType, ArborPanel.DEBUG);
      if (mimeType.equals("image/gif") ||
          mimeType.equals("image/png") ||
          mimeType.equals("image/jpeg")) {
        // Open an ImageFrame, selecting the coords rectangle if there is one
        Rectangle rect = null;
        Element coords = null;
        if (linkingNode != null) {
          // A coords element as the first child wins. Otherwise the following siblings are
          // scanned, skipping text and other non-element nodes and stopping at the first element
          // that is not coords. In a run of several coords siblings, the last one sets the
          // rectangle.
          Node child = linkingNode.getFirstChild();
          if (child != null && child.getNodeType() == Node.ELEMENT_NODE &&
              child.getNodeName().equals("coords")) {
            coords = (Element)child;
            rect = computeRectangle(coords.getAttribute("x1"),
                                    coords.getAttribute("y1"),
                                    coords.getAttribute("x2"),
                                    coords.getAttribute("y2"));
          }
          if (rect == null) { // no usable coords child, look at siblings
            Node sibling = linkingNode;
            while ((sibling = sibling.getNextSibling()) != null) {
              if (sibling.getNodeType() == Node.ELEMENT_NODE) {
                if (sibling.getNodeName().equals("coords")) {
                  coords = (Element)sibling;
                  rect = computeRectangle(coords.getAttribute("x1"),
                                          coords.getAttribute("y1"),
                                          coords.getAttribute("x2"),
                                          coords.getAttribute("y2"));
                } else {
                  break;
                }
              }
            }
          }
        }
        // True whenever a coords element was found, even if its values did not parse.
        boolean hasCoords = coords != null;
        ImageFrame imf =
          new ImageFrame(TextManager.getWindowManager(), url, href, owner, messages, hasCoords);
        if (hasCoords) {
          imf.setSelectedRectangle(rect);
        }
        // A page-break element gets the previous/next navigation over the text's page images.
        if (linkingNode != null) {
          Document doc = linkingNode.getOwnerDocument();
          DocSpec spec = DocSpecManager.getDocSpec(doc);
          if (spec.isPageImageTag(linkingNode)) {
            imf.setPageLinkTable(spec.getPageLinkTable(linkingNode, doc));
          }
        }
        return imf;
      } else if (mimeType.endsWith("xml")) {
        ArborApplication app = ArborApplication.instantiateNew();
        app.loadText(url.toExternalForm());
        if (app.getArborPanel().getDocument() == null) {
          // The assumption is that loadText has already posted an error
          // dialog, so get rid of app rather than duplicating the
          // error dialog.
          TextManager.unregister(app.getArborPanel());
          TextManager.getWindowManager().removeWindow(app);
        } else {
          CommonGUI.addURLtoOpenHistory(url);
        }
        // XML documents open in their own application window, so nothing is handed back. The
        // string returned below marks the browser case.
        return null;
      } else { // try sending it to an external browser
        owner.getArborPanel().getArborAgent().showURL(url, href);
        return "external browser";
      }
    }
  }

  /** Return a new treeNodeView */
  public TreeNodeView getTreeNodeView(ContentOwner owner) {
    // Only hrefs containing '#' get a tree view; resolution mirrors the OTHER case of open.
    if (href.indexOf("#") <= -1) { // If not a local fragment ID
      return null;
    }
    ArborPanel text;
    if (document == null) {
      isXPTR();
    }
    text = TextManager.getArborPanel(document);
    if (text == null) { // Try loading the file as an xml document
      XLink xlink = new XLink(document);
      xlink.open(owner);
      text = TextManager.getArborPanel(document);
      if (text == null) {
        return null;
      }
    }
    Node node = text.getQueryTable().query(LinkTool.getXPath(fragment));
    if (node == null) {
      java.awt.Toolkit.getDefaultToolkit().beep();
      CommonGUI.errorDialog("FailedXPathQuery", null);
      return null;
    }
    return new TreeNodeView(text, ArborPanel.makePath(node));
  }

  /** Return the node from the associated document matching the XPath
   *  of the XPTR fragment part, if the XLink is an XPTR.
   */
  public Node getNode() {
    // Called every time so that document and fragment are refreshed from the current href.
    if (!isXPTR()) {
      return null;
    }
    return QueryTable.getNode(document, LinkTool.getXPath(fragment));
  }

  /** Return the full URL for the resource represented by this XLink,
   * translated through the catalog. A relative href is resolved against
   * the ContentOwner's document base.
   * @throws MalformedURLException href is relative but no resolution is possible
   */
  public URL locate(ContentOwner owner) throws MalformedURLException {
    URL docBase = DOMParserWrapper.getCatalog().getRealDocBase(owner);
    Catalog catalog = DOMParserWrapper.getCatalog();
    if (!isRelative()) { // Full URL
      return catalog.translate(toURL());
    } else {
      // The catalog may map a relative href to a full URL; a colon in the result means it is used
      // as is.
      String trLoc = catalog.translate(href);
      if (trLoc.indexOf(":") > -1) {
        return new URL(trLoc);
      }
      if (href.startsWith("/")) { // No protocol but absolute
        int port = docBase.getPort();
        // -1 means the doc base has no explicit port, so none is put in the new URL.
        if (port == -1) {
          return new URL(docBase.getProtocol(), docBase.getHost(), href);
        } else {
          return new URL(docBase.getProtocol(), docBase.getHost(), port, href);
        }
      } else {
        return new URL(catalog.getRealDocBase(owner)+href);
      }
    }
  }

  /** Return the href, or the empty string if there is none. */
  @Override
  public String toString() {
    return (href != null) ? href : "";
  }

  /** Return the <code>href</code> attribute as a URL. */
  public URL toURL() throws MalformedURLException {
    return new URL(href);
  }

  /** Return hashcode derived from href value */
  @Override
  public int hashCode() {
    // Hash and equality use only the href; show and the linking node are ignored.
    return href.hashCode();
  }

  /** test for equality */
  @Override
  public boolean equals(Object obj) {
    try {
      // A non-XLink argument fails the cast and returns false.
      return ((XLink)obj).href.equals(href);
    } catch (ClassCastException cce) {
      return false;
    }
  }

  /**
   * Accepts the two corners in either order. With x1=50, y1=10, x2=20 and y2=40, the result is
   * x=20, y=10, width 30 and height 30. Any corner that does not parse as an int gives null.
   */
  private Rectangle computeRectangle(String sX1, String sY1,
                                     String sX2, String sY2) {
    int x1, y1, x2, y2;
    try {
      x1 = Integer.parseInt(sX1);
      y1 = Integer.parseInt(sY1);
      x2 = Integer.parseInt(sX2);
      y2 = Integer.parseInt(sY2);
    } catch (NumberFormatException nfe) {
      return null;
    }
    Rectangle rect;
    if (x1 > x2) {
      if (y1 > y2) {
        rect = new Rectangle(x2, y2, x1-x2, y1-y2);
      } else {
        rect = new Rectangle(x2, y1, x1-x2, y2-y1);
      }
    } else {
      if (y1 > y2) {
        rect = new Rectangle(x1, y2, x2-x1, y1-y2);
      } else {
        rect = new Rectangle(x1, y1, x2-x1, y2-y1);
      }
    }
    return rect;
  }

}
