package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Iterator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.tree.TreeCellRenderer;

import org.apache.oro.text.perl.Perl5Util;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

public class DOMTreeCellRenderer implements TreeCellRenderer {
	
    /* Renders each node of a JTree of DOM nodes as a label.  In the plain
	 * view the label shows the element's tag with its attributes and the text
	 * of container elements; in the rendered view the docspecs supply the
	 * text before and after each element and the filters applied to its text.
	 */

	// Make one for each instance, rather than each style run.
	private Font labelFont;
    /**
     * Labels are cached per node until flushCache. setDocSpec and setRenderedView do not clear it,
     * so callers must flush for a change to show.
     */
    private TreeCellRenderCache cache;
	
	/**
	 * Built from the first rendered node's document and reused for every later node.
	 */
	private TreeWalker walker;
	
    // Invariants
	private Color bgColor, fgColor, bgSelColor, fgSelColor;

	private String mainLang;
	private String startTag, endTag;

	// Current context:
	private String rLastName;
	/**
	 * Resolved names of the two previous elements in the current sibling run. They are reset for
	 * each label and passed to the docspec rules.
	 */
	private String rLast2Name;
	/**
	 * Substitution rules from the nearest element that set them. They apply to text nodes until an
	 * element with children closes.
	 */
	private java.util.List useFilters;

	private DocSpec spec;
	private Perl5Util perlRE;
	
	// Tree orientation, and whether a node's representation contains
	// right-to-left text.
	private int orientation;
	private boolean inRightLeftContext;

	private boolean renderedView;

	private final ContentOwner owner;

	static final int LEFT_TO_RIGHT = 0;
	static final int RIGHT_TO_LEFT = 1;
	
	/**
	 * Create a new instance for the given owner.
	 * <P>
	 * Setting the doc spec cannot be done at construction time because document
	 * specification objects are not necessarily instantiated with a given 
	 * owning editor (a ContentOwner) at the time this method is called.
	 */
	public DOMTreeCellRenderer(ContentOwner owner) {
		// setDocSpec must be called before the first cell is rendered; getNodeText uses spec
		// without checking it.
		this.owner = owner;
		this.perlRE = owner.getArborPanel().getPerlRE();
		this.mainLang = owner.getLanguage();
		
		// Basic color magic.
		UIDefaults uidefaults = UIManager.getDefaults();
		bgColor = (Color)uidefaults.get("backgroundNonSelectionColor");
		fgColor = (Color)uidefaults.get("textNonSelectionColor");
		bgSelColor = (Color)uidefaults.get("backgroundSelectionColor");
		fgSelColor = (Color)uidefaults.get("foregroundSelectionColor");		
		
		updateFont();
		
		cache = new TreeCellRenderCache();
		
		// -1 means not yet read from the tree.
		orientation = -1; // set properly when rendering first tree cell
		
		renderedView = false;
	}
	
	public void updateFont() {
	// Refresh the selection color and the label font.
	UIDefaults uidefaults = UIManager.getDefaults();
	bgSelColor = (Color)uidefaults.get("backgroundSelectionColor");
	
	try {
		// Any failure while reading the properties falls back to SansSerif 12.
		labelFont = new Font(TextManager.getProperty("fontname", 
			"SansSerif"),
			Font.PLAIN, 
			TextManager.getProperty("fontsize", 12));
	} catch (Exception e) {
		// Fall back to a default font if the properties can't be read.
		labelFont = new Font("SansSerif", Font.PLAIN, 12);
	}
	}

	public void setDocSpec(DocSpec spec) {
		this.spec = spec;
	}
	
	public void setRenderedView(boolean value) {
		renderedView = value;
	}
	
	public boolean getRenderedView() {
		return renderedView;
	}
	
	public Component getTreeCellRendererComponent(JTree tree, 
			Object value, boolean selected, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {

		// In a right-to-left tree, tags are wrapped in U+202D (left-to-right override) and U+202C
		// (pop directional formatting), so "<name>" still reads left to right.
		if (orientation == -1) {
			orientation = tree.getComponentOrientation().isLeftToRight() ? 
				LEFT_TO_RIGHT : RIGHT_TO_LEFT;
			if (orientation == RIGHT_TO_LEFT) {
				startTag = "\u202d<";
				endTag = ">\u202c";
			} else {
				startTag = "<";
				endTag = ">";
			}
		}
		inRightLeftContext = false;
		Node node = (Node)value;

		if (walker == null) {
			Document doc = node.getOwnerDocument();
			walker = ((DocumentTraversal)doc).createTreeWalker(
				doc.getDocumentElement(), NodeFilter.SHOW_ELEMENT, 
					null, true);
		}

	    JLabel label = new FastLabel();
		label.setFont(labelFont);
			
		label.setOpaque(true);

		String text = cache.get(node);
		if (text == null) {
			// Newlines become U+21B5 so the label stays on one line.
			text = getNodeText(node, false, "").replace('\n', '\u21b5');
			if (text.length() == 0) {
				// Only an empty plain rendering asks the docspec for a default. If that throws,
				// the empty text is cached and is not tried again.
				try {
					text = spec.getDefaultRenderNodeInTree((Element)node, 
						perlRE);
				} catch (Throwable t) {
					System.err.println("Failed to render " + node);
				}
			}
			cache.put(node, text);
		}
		label.setText(text);
		if (selected) {
			label.setBackground(bgSelColor);
			label.setForeground(fgSelColor);
		} else { 
			label.setBackground(bgColor);
			label.setForeground(fgColor);
		}
		return label;
	}

	// Returns a string representation of the node for its tree label.
	// "recursive" tells whether this call is recursing into a child of the
	// node being rendered.
	private String getNodeText(Node node, boolean recursive, String lang) {
		
		StringBuffer buf = new StringBuffer();
		
		String rName = "";
		String rParentName = "";
		String rNextName = "";
		String rNext2Name = "";

		Element elem = null;

		if (node.getNodeType() == Node.ELEMENT_NODE) {
			
			// A top-level call starts a new label, so the language and sibling history are set
			// afresh.
			if (!recursive) {
				// Set this context for a new mixed content stretch of siblings.
				lang = spec.getNodeLang(node, mainLang);
				rLast2Name = "";
				rLastName = "";
			} 	

			// Plain old plain rendering, the default.
			String name = node.getNodeName();

			if (!renderedView) {
				buf.append(startTag);
				buf.append(name);
				buf.append(getAttributeList(node, lang));
				// If there are no child nodes then it's an empty element, /.
				if (!node.hasChildNodes()) buf.append("/");
				buf.append(endTag);
			} else {
				// Gather the resolved names of this element, its parent and
				// the next two elements, for the docspec rules.
				elem = (Element)node;
				rName = spec.getResolvedName(elem);
				rParentName = spec.getResolvedName(node.getParentNode());
				if (rParentName == null) rParentName = "";
				// The walker shows elements only, in document order. The "next" two may be
				// descendants rather than siblings: for <a><b/></a><c/>, a's next two are b and c.
				walker.setCurrentNode(node);
				Node nextNode = walker.nextNode();
				rNextName = nextNode != null ? 
					spec.getResolvedName(nextNode) :
					"";
				nextNode = walker.nextNode();
				rNext2Name = nextNode != null ?
					spec.getResolvedName(nextNode) :
					"";
				buf.append(spec.renderBeforeElementInTree(rName, rParentName, rLast2Name, rLastName, rNextName, rNext2Name, elem, perlRE));
				// Here's where the filtering rules may change.  This returns a
				// List of perl substitution rules to be applied later to the
				// text nodes.
				List newFilters = spec.getFiltersForTextInElementInTree(
					rName, rParentName, rLast2Name, rLastName, rNextName,
					rNext2Name, elem);
				// A null result keeps the rules inherited from the enclosing element.
				if (newFilters != null) useFilters = newFilters;
			}
		
			// Containers, and children reached by recursion, render their
			// child nodes; other elements show only their first text child.
			if (spec.isContainer(node) || recursive) {
				NodeList nl = node.getChildNodes();
				for (int i = 0; i < nl.getLength(); i++) {
				    Node n = nl.item(i);
					if (spec.isSubcontainer(n)) {
						// Subcontainers take their own language; other children inherit the
						// current one.
						buf.append(getNodeText(nl.item(i), true, spec.getNodeLang(n, mainLang)));
					} else {
						buf.append(getNodeText(nl.item(i), true, lang));
					}
				}
				if (!renderedView) {
					if (node.hasChildNodes())
					buf.append(startTag).append("/").append(name).append(endTag);
				} else {
					// History is shifted before the after-rule, so there rLastName already equals
					// rName. For example, X,Y becomes Y,rName.
					rLast2Name = rLastName;
					rLastName = rName;
					buf.append(spec.renderAfterElementInTree(rName, rParentName, rLast2Name, rLastName, rNextName, rNext2Name, elem, perlRE));
					// Clears all rules, including ones inherited from an enclosing element.
					if (node.hasChildNodes()) useFilters = null;
				}
			} else if (node.hasChildNodes() && 
					node.getFirstChild().getNodeType() == Node.TEXT_NODE) {
				// Only the first child, when it is text, is shown for non-containers.
				String text = spec.trim(node.getFirstChild().getNodeValue());
				// Now this node should be treated much the same as a text node.
				Language l = LanguageManager.getLanguageByID(lang);
				buf.append(l.filter(text));
			}
	
		} else if (node.getNodeType() == Node.TEXT_NODE) {
		
			String text = spec.trim(node.getNodeValue());
			Language l = LanguageManager.getLanguageByID(lang);

			text = l.filter(text);
			
			// In a right-to-left tree, note whether this label contains
			// right-to-left text.
			if (orientation == RIGHT_TO_LEFT && !inRightLeftContext) {
				// Once set, this stays true for the rest of the label; it is reset for each cell.
				inRightLeftContext = isRightToLeft(text);
			}

			if (useFilters != null) {
				Iterator schmiterator = useFilters.iterator();
				while (schmiterator.hasNext()) {
					String rule = (String)schmiterator.next();
					try {
						// A null result leaves the text unchanged. A failing rule is logged and
						// skipped, and the remaining rules still run.
						String newText = perlRE.substitute(rule, text);
						if (newText != null)
							text = newText;
					} catch (Exception e) {
						System.err.println("ERROR applying rule " + rule +
							" from docspecs.");
						System.err.println(e.getMessage());
					}
				}
			}
			buf.append(text);
		}
		return buf.toString();
	}
	

	private String getAttributeList(Node node, String lang) {
	
		StringBuffer buf = new StringBuffer();
		NamedNodeMap attributes = node.getAttributes();
		
		if (attributes == null) return null;
		
		boolean filteredAttrs = false;
		// Only attributes of "part" elements are language-filtered.
		if (node.getNodeName().equals("part")) filteredAttrs = true;
		Language l = LanguageManager.getLanguageByID(lang);	
		for (int i = 0; i < attributes.getLength(); i++) {
			Node att = attributes.item(i);
			// Expect a space before each;
			buf.append(" ");
			buf.append(att.getNodeName());
			buf.append("=\"");
			String value = att.getNodeValue();
			if (filteredAttrs) value = l.filter(value);
			buf.append(value);
			buf.append("\"");
		}
		return buf.toString();
	}

	// True if the text contains a character in the Hebrew or Arabic ranges.
	public static boolean isRightToLeft(String text) {
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Covers U+0590 to U+065F and U+066D to U+06EF. The Arabic-Indic digits and separators
			// at U+0660 to U+066C, and everything from U+06F0 up, do not count.
			if ((c >= '\u0590' && 
				 c <= '\u065f') ||
				(c >= '\u066d' && 
				 c <= '\u06ef')) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Clears the cached labels and makes the orientation be determined
	 *  again on the next render.
	 */
	public void flushCache() {
	    cache.flush();
        // Also makes the orientation and tag markers be read again on the next render.
        orientation = -1;
	}

    // Lightweight label that skips revalidation and repaint requests.
    private static class FastLabel extends JLabel {
		public void validate() {}
		public void revalidate() {}
        public void repaint(long tm, int x, int y, int width, int height) {}
        public void repaint(Rectangle r) {}
        public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
            // Only "text" property changes are passed on; all other property change events are
            // dropped.
            if (propertyName == "text")
                super.firePropertyChange(propertyName, oldValue, newValue);        	
        }
    }
}
