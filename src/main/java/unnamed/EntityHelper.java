package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Methods useful in helping "entitize" text content of nodes. These methods come in handy
 * mainly when editing documents, as one has to avoid overlapping independent entities at 
 * all costs. 
 */
public class EntityHelper {

	private Document doc;
	private DocSpec spec;
	
	private Map entityMap;
	/**
	 * Length of the longest entity value key, capped at MAX_ENTITY_SUBST_LENGTH; entitize never
	 * tries longer substrings.
	 */
	private int maxEntitySubstLength = 0;
	
	/**
	 * Keys longer than this can never match. With keys "ab" and "abcdefghi", the limit is 6 and
	 * the second key is ignored.
	 */
	public static final int MAX_ENTITY_SUBST_LENGTH = 6; //rough value to avoid processing too many chars in entity replacement

	
	/**
	 * Creates an EntityHelper reading parsed entity values from the provided document's DOCTYPE node.
	 * 
	 * @param doc
	 * @param spec
	 */
	public EntityHelper(Document doc, DocSpec spec) {
		super();
		this.doc = doc;
		this.spec = spec;
		// A null map becomes empty, so entitize then only escapes special characters.
		this.entityMap = DOMParserWrapper.retrieveEntityValueMapFor(doc);
		if (entityMap==null) {
			entityMap = new HashMap();
		}
		System.out.println(entityMap.size()+" entity/ies defined");
		
		computeMaxEntitySubstLength();
	}

	/**
	 * Creates an EntityHelper with a replacement map provided.
	 */ 
	public EntityHelper(Document doc, DocSpec spec, Map entityMap) {
		super();
		this.doc = doc;
		this.spec = spec;
		this.entityMap = entityMap;
		if (entityMap==null) {
			this.entityMap = new HashMap();
		}
		computeMaxEntitySubstLength();	
	}
	
	/**
	 * Compute the entity substitution length for this document.
	 */
	private void computeMaxEntitySubstLength() {
		List keys = new ArrayList(entityMap.keySet());
		Iterator it = keys.iterator();
		while (it.hasNext()) {
			String s = (String)it.next();
			int l = s.length();
			if (l>maxEntitySubstLength) {
				maxEntitySubstLength = l;
			}
			// Once the cap is hit no longer key can change the result, so the scan stops.
			if (maxEntitySubstLength>MAX_ENTITY_SUBST_LENGTH) {
				maxEntitySubstLength = MAX_ENTITY_SUBST_LENGTH; //or forget about entitizing this doc?
				break;
			}
		}
		
	}		

	/**
	 * Normalizes the helper's document, typically removing extraneous whitespace and performing
	 * several other organizing operations. 
	 */
	public void normalize() {
		Node root = doc.getDocumentElement();
		// root.normalize afterwards merges the adjacent text nodes left behind by removals.
		removeDeadWood(root,TextManager.testProperty("ignore-extra-ws-in-containers"),false);
		root.normalize();
	}

	/**
	 * Removes potentially useless tabs, newlines etc from containers by collapsing them into single spaces.
	 * @param root
	 * @param pruneWS
	 * @param inContainer
	 */
	private void removeDeadWood(Node root, boolean pruneWS, boolean inContainer) {
		if (!root.hasChildNodes()) return;
		NodeList nl = root.getChildNodes();
		// The child list is live, so every removal below steps i back to stay on the next sibling.
		for (int i = 0; i < nl.getLength(); i++) {
			Node child = nl.item(i);
			boolean thisIsAContainer = spec.isContainer(child);
			if (child.getNodeType()==Node.TEXT_NODE) {
				// Only tab, newline and carriage return collapse; spaces are kept. "a\t\n b"
				// becomes "a  b". The buffer is empty only for empty text, since a whitespace run
				// leaves one space.
				if (pruneWS&&inContainer) {
					//collapse whitespace to one space at most
					String val = child.getNodeValue();
					StringBuffer buf = new StringBuffer();
					boolean lastWS = false;
					for (int j = 0; j < val.length(); j++) {
						char c = val.charAt(j);
						if (c=='\t'||c=='\n'||c=='\r') {
							if (!lastWS) {
								buf.append(" "); //collapse to one space if not repeated
							}
							lastWS = true;
						} else {
							buf.append(c);
							lastWS = false;
						}
					}
					if (buf.toString().equals("")) { //remove empty nodes
						root.removeChild(child);
						i--; //keep the same index because the list shrank
						continue;
					} else {
						child.setNodeValue(buf.toString()); //fill in collapsed values
					}
				}
				// Outside any container, whitespace-only text is removed; other text is kept
				// unchanged.
				if (!inContainer) {
					//remove whitespace nodes from non-containered contexts
					//(these serve no real purpose if whitespace-only and will probably mess things up)
					if (child.getNodeValue().trim().equals("")) {
						root.removeChild(child); //remove whitespace from non-containered contexts
						i--; //keep the same index because the list shrank
					}
				}
			} else {
				// Once inside a container, every descendant counts as in a container.
				removeDeadWood(child,pruneWS,thisIsAContainer||inContainer); //recurse
			}
		}
	}

	/**
	 * Finds and replaces entity values with entity references in a string.
	 * @param source the string to process
	 * @return the processed string
	 */
	public String entitize(String source) {
		
		// Greedy longest match: at each position lengths from the limit down to 1 are tried. With
		// keys "ab"→"x" and "a"→"y", "abc<" becomes "&x;c&lt;". Empty input returns "".
		StringBuffer buffer = new StringBuffer();
		int i = 0;
		int sMax = source.length();
		
		//Entitizing works by progressively trying to find subsections of the text
		//that can be substituted by an entity. If none are found, the character is 
		//moved to the current buffer and we try again (simple copy)
		while (i<sMax) {
			int cMax = Math.min(maxEntitySubstLength,(sMax-i));
			boolean found = false;
			int j;
			for (j = cMax; j > 0; j--) {
				String cmp = source.substring(i,i+j);
				Object repl = entityMap.get(cmp);
				if (repl!=null) {
					buffer.append("&");
					// The map value is emitted as the entity name, without escaping.
					buffer.append((String)repl);
					buffer.append(";");
					i += j;
					found = true;	
					break;
				}
			}
			if (!found) {
				//must move on to next character without change - no substitution can be made
				char c=source.charAt(i); 
				//escape the XML special characters, which would otherwise fail a re-parse
				switch (c) {
					case '<' : buffer.append("&lt;");
	                			break;
					case '>' : buffer.append("&gt;");
								break;
		            case '&' : buffer.append("&amp;");
		               		   break;
		            case '"' : buffer.append("&quot;");
		            	       break;
		            case '\'' : buffer.append("&apos;");
		            	       break;
					  default : buffer.append(c);
					   		    break;
				}
				i++;
			}
		}
		return buffer.toString();		
	}
	
	/**
	 * Creates an entitized version of this.document AND returns it. 
	 * Recursively searches the tree for text nodes, then finds and replaces
	 * entity values with entity references.
	 * @return the transformed document
	 */
	public Document makeEntitized() {
		// Works on a deep clone, so the helper's own document is left unchanged.
		Document copy = (Document)doc.cloneNode(true);
		Node root = copy.getDocumentElement();
		recursivelyEntitize(root);
		return copy;
	}

	/**
	 * Internal helper method for making an entitized copy of this.document.
	 * @param node
	 */
	public void recursivelyEntitize(Node node) {
		int type = node.getNodeType();
		// Existing references are skipped so their contents are not entitized again.
		if(type == Node.ENTITY_REFERENCE_NODE) return;
		if(type == Node.TEXT_NODE) {
			Text text = (Text)node;
			String s = text.getNodeValue();
			int i = 0;
			int sMax = s.length();
			while (i<sMax) {
				int cMax = Math.min(maxEntitySubstLength,(sMax-i));
				boolean found = false;
				int j;
				for (j = cMax; j > 0; j--) {
					String cmp = s.substring(i,i+j);
					Object repl = entityMap.get(cmp);
					if (repl!=null) {
						// After the splits, text keeps [0,i), middle holds the match and end holds
						// the rest. When i is 0, text stays as an empty text node.
						Text middle = text.splitText(i); //split AT i ; middle gets this stuff
						Text end = middle.splitText(j); //get the rest in another Text
						Node parent = text.getParentNode();
						Document factory = text.getOwnerDocument();
						EntityReference ref = factory.createEntityReference((String)repl);
						parent.replaceChild(ref,middle);
						// The rest is scanned in end; s is stale for this node, hence the return.
						recursivelyEntitize(end); //loop: redo the rest of the text with the end of the string
						found = true;	
						break;
					}
				}
				if (!found) {
					//must move on to next character without change - no substitution can be made
					i++;
				} else {
					return;
				}
			}
			return;
		} else if(node.hasChildNodes()) {
			NodeList children = node.getChildNodes();
			// The list is live, so pieces split off a text child are visited again; a rescan finds
			// no further match in them.
			for (int i=0; i<children.getLength(); i++) {
				Node child = children.item(i);
				recursivelyEntitize(child); //recurse
			}
			return;
		}
	}
	
	//beans ...
	public Map getEntityMap() {
		return entityMap;
	}
	
	public int getKnownEntities() {
		return entityMap.size();
	}
	
}
