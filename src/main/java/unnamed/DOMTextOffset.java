package unnamed;

import org.w3c.dom.Node;

/** 
 * DOMTextOffset objects associate a DOM node with its text offset in the
 * document, the length of its text, and its language.
 * <P>
 * A 'dirty' flag marks entries whose node has changed.
 */
public class DOMTextOffset {
	
	// The DOM Node itself.
	private Node node;
	
	// The language that the text is tagged as.
	private Language language;
	
	// The offset corresponding to the Node (offset of its first character from 
	// the beginning of the text buffer of the document).
	private int offset;
	
	// The length, in characters, of the string value of this node.
	private int length;
	
	// A 'dirty' node is, as usual, one that has changed.
	private boolean dirty;

	/**
	 * Public constructor sets offset, node, length and language.
	 *  The 'dirty' status will be cleared in any case.
	 */
	public DOMTextOffset(int offset, Node node, 
		int length, Language language) 
	{
		this.offset = offset;
		this.node = node;
		this.length = length;
		this.language = language;
		dirty = false;
	}
	
	/**
	 * Returns this node's offset from the beginning of the document text, in
	 * characters.
	 */
	public int getOffset() {return offset;}
	
	/**
	 * Returns the Document Object Model node live-wired to this text offset, as a node
	 */
	public Node getNode() {return node;}

	/**
	 * Returns the length text offset contribution, in characters.
	 */
	public int getLength() {return length;}
	
	/**
	 * Returns the language of this text offset chunk
	 */
	public Language getLanguage() {return language;}
	
	/**
	 * Returns the object's dirty status.  Not dirty by default when first
	 * created.
	 */
	public boolean isDirty() {return dirty;}
	
	/**
	 * Sets the object's 'dirty' status to a given boolean value
	 */
	public void setDirty(boolean d) {dirty = d;}
	
	/**
	 * Shifts the offset when text before the node changes; for example, offset 40 with delta -3
	 * becomes 37. No bounds are checked.
	 */
	public void adjustOffset(int delta) {offset += delta;}

	/**
	 * Same for the length; for example, length 5 with delta 2 becomes 7.
	 */
	public void adjustLength(int delta) {length += delta;}

	public String toString() {
		// Prints, for example, "<node> ofs = 40, len = 5, not dirty".
		return node + " ofs = " + offset + ", len = " + length + ", " +
			(dirty ? "" : "not ") + "dirty";
	}
}
