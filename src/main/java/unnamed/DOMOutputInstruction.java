package unnamed;

import org.w3c.dom.Node;

/**
 * A single output instruction: either a string or a start/end tag node,
 * together with whether it is a word and its language.
 */
public class DOMOutputInstruction {
	
	/**
	 * Type codes. content is a String for STRING and a Node for START_TAG and END_TAG.
	 */
	static final int STRING = 0;
	static final int START_TAG = 1;
	static final int END_TAG = 2;
	
	private boolean isWord;
	private int type;
	private Object content;
	private String lang;
	
	
	public DOMOutputInstruction(boolean isWord, int type, Object content, String lang) {
		this.isWord = isWord;
		this.type = type;
		this.content = content;
		this.lang = lang;
	}
	
	public boolean isWord() {return isWord;}
	
	public int getType() {return type;}
	
	/**
	 * Neither getter checks type; calling the one that doesn't match it throws ClassCastException.
	 */
	public Node getNode() {return (Node)content;}
	
	public String getStringValue() {return (String)content;}
		
	public String getLang() {return lang;}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		switch (type) {
			case STRING:
				buf.append("STRING   :");
				break;
			case START_TAG:
				buf.append("START_TAG:");
				break;
			case END_TAG:
				buf.append("END_TAG  :");
				break;
			// An unknown type code prints as ERR_STATE.
			default:
				buf.append("ERR_STATE:");
		}
		buf.append(content);
		return buf.toString();
	}
}
