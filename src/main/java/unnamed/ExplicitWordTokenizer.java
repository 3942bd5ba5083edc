/*
 * Builds a new document mirroring the owner's document, in which each word of running text is
 * wrapped in a "w" element with normalized forms as attributes. recursivelyProcess copies metadata
 * whole and other structure shallowly, and hands containers and loose text to processContainer,
 * which scans text against the language's start and end delimiters. Text runs and element
 * boundaries are queued as instructions in program. Each switch between word and non-word flushes
 * the queue through flushOutputProgram, reopening elements still listed in elementStack. The
 * constructor clears this shared state after the one pass, so the result is read through
 * getGeneratedDoc.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ExplicitWordTokenizer {

	//output instruction types
	private static final int BUFFER = 0;
	/**
	 * Instruction types: BUFFER carries a text run, while ELEMENT_START and ELEMENT_END bracket an
	 * imported element copy.
	 */
	private static final int ELEMENT_START = 1;
	private static final int ELEMENT_END = 2;

	private Document generated;
	
	private DocSpec spec;
	/**
	 * Output node that mid-text flushes append to: the container's output copy, or the parent of
	 * loose text.
	 */
	private Node initProgramNode;
	private List program;
	/**
	 * Output elements opened by ELEMENT_START and not yet closed. They persist across flushes so
	 * that the next flush can reopen them.
	 */
	private Stack elementStack;
	private StringBuffer buf;
	private String mainLang;
	private String wordLang;
	/**
	 * True while inside a word. It changes only right before a flush or after the program is
	 * cleared, so every instruction in one program shares one value.
	 */
	private boolean wordState;
	
	public ExplicitWordTokenizer(ContentOwner owner) {
		super();
		this.spec = DocSpecManager.getDocSpec(owner.getDocument());
		this.mainLang = owner.getLanguage();
		this.program = new ArrayList();
		this.elementStack = new Stack();
		this.generated = tagWords(owner.getDocument());
		// The working fields are cleared once the output exists, so tagWords and the processing
		// methods work only during construction.
		this.spec = null;
		this.initProgramNode = null;
		this.program = null;
		this.elementStack = null;
	}
	
	
	public Document getGeneratedDoc() {
		return generated;
	}
	
	public Document tagWords(Document inDoc) {
		
		//Build an empty copy of the input document
		DOMImplementation domImpl = new DOMImplementationImpl();
		Element inDocRoot = inDoc.getDocumentElement();
		DocumentType inDoctype = inDoc.getDoctype();
		String publicID = (inDoctype!=null)?inDoctype.getPublicId():null;
		String systemID = (inDoctype!=null)?inDoctype.getSystemId():null;
		// The output DOCTYPE keeps the input's public and system IDs but takes its name from the
		// root element. Both IDs are null when the input has no DOCTYPE.
		DocumentType doctype = domImpl.createDocumentType(inDocRoot.getNodeName(),publicID,systemID);
		Document outDoc = domImpl.createDocument(inDocRoot.getNamespaceURI(),inDocRoot.getNodeName(),doctype);
		Element root = outDoc.getDocumentElement();
		//Transfer attributes
		NamedNodeMap attrs = inDocRoot.getAttributes();
		for (int i=0; i<attrs.getLength(); i++) {
			// Attributes are imported into the output document before being attached, because a
			// node owned by another document cannot be attached directly.
			Attr attr = (Attr)outDoc.importNode(attrs.item(i),true);
			root.setAttributeNode(attr);				
		}
		
		//Recursively process the document
		NodeList nl = inDocRoot.getChildNodes();
		for (int i=0; i<nl.getLength(); i++) {
			Node n = nl.item(i);
			recursivelyProcess(n,root,outDoc);
		}
		
		return outDoc;
		
	}
	
	public void recursivelyProcess(Node n, Node p, Document outDoc) {
		
		if (spec.isMetadata(n)) {
			p.appendChild(outDoc.importNode(n,true));
		} else if (spec.isContainer(n)) {
			program.clear();
			elementStack.clear();
			buf = new StringBuffer();
			wordState = false;
			// The child list is read from the input node before n is rebound to its output copy.
			NodeList nl = n.getChildNodes();
			n = p.appendChild(outDoc.importNode(n,false));
			initProgramNode = n;
			for (int i=0; i<nl.getLength(); i++) {
				processContainer(nl.item(i),n,outDoc);
			}
			// Text still in buf when the container ends becomes a final instruction, so the last
			// word is flushed too.
			if (buf.length()>0) {
				DOMOutputInstruction instruction = new DOMOutputInstruction(wordState,BUFFER,buf.toString(),wordLang);
				program.add(instruction);
			}
			flushOutputProgram(n,outDoc);
		} else if (n.getNodeType()==Node.TEXT_NODE) { //tokenize unhidden text
			program.clear();
			elementStack.clear();
			buf = new StringBuffer();
			wordState = false;
			// Loose text flushes straight into its parent, so its words become siblings of the
			// surrounding output.
			initProgramNode = p;
			processContainer(n,p,outDoc);
			if (buf.length()>0) {
				DOMOutputInstruction instruction = new DOMOutputInstruction(wordState,BUFFER,buf.toString(),wordLang);
				program.add(instruction);
			}
			flushOutputProgram(p,outDoc);
		} else {
			NodeList nl = n.getChildNodes();
			n = p.appendChild(outDoc.importNode(n,false));
			for (int i=0; i<nl.getLength(); i++) {
				recursivelyProcess(nl.item(i),n,outDoc);
			}
		}

	}

	public void processContainer(Node n, Node p, Document outDoc) {
	
		if (n.getNodeType()==Node.ELEMENT_NODE) {
			Node nImport = outDoc.importNode(n,false);
			// Pending text is closed off before the element boundary, so instruction order matches
			// document order.
			if (buf.length()>0) {
				program.add(
					new DOMOutputInstruction(wordState,BUFFER,buf.toString(),wordLang)
				);
			}
			buf = new StringBuffer(); //clear
			String langID = spec.getNodeLang(n,mainLang);
			program.add(
				new DOMOutputInstruction(wordState,ELEMENT_START,nImport,langID)
			);
			NodeList nl = n.getChildNodes();
			for (int i=0; i<nl.getLength(); i++) {
				Node child = nl.item(i);
				processContainer(child,nImport,outDoc);
			}
			if (buf.length()>0) {
				program.add(
					new DOMOutputInstruction(wordState,BUFFER,buf.toString(),wordLang)
				);
			}
			buf = new StringBuffer(); //clear
			langID = spec.getNodeLang(n,mainLang);
			program.add(
				new DOMOutputInstruction(wordState,ELEMENT_END,nImport,langID)
			);
			
		} else if (n.getNodeType()==Node.TEXT_NODE) {
		
			//localize language
			wordLang = spec.getNodeLang(n,mainLang);
			Language l = LanguageManager.getLanguageByID(wordLang);
			String text = n.getNodeValue();
			String delimS = l.getStartDelims(true);
			String delimE = l.getEndDelims(true);
			for (int i=0; i<text.length(); i++) {
				char c = text.charAt(i);
				if (!wordState) {
					// A character outside both delimiter sets begins a word. Any pending delimiter
					// run is queued and flushed as non-word output, and the character itself is
					// appended by the block below, since it is not an end delimiter either.
					if (delimS.indexOf(c)==-1&&delimE.indexOf(c)==-1) {
						if (buf.length()>0) {
							DOMOutputInstruction instruction = new DOMOutputInstruction(wordState,BUFFER,buf.toString(),wordLang);
							program.add(instruction);
						}
						wordState = true;
						buf = new StringBuffer();
						flushOutputProgram(initProgramNode,outDoc);
					} else {
						buf.append(c);
					}
				}
				if (wordState) {
					// An end delimiter ends the word: the word's text is queued and flushed into
					// its own "w" element, and the delimiter then starts the next non-word run. If
					// ',' and ' ' are in both sets, "hi, yo" yields a w for "hi", the text ", ",
					// and a w for "yo" once the caller flushes the remainder.
					if (delimE.indexOf(c)>-1) {
						if (buf.length()>0) {
							DOMOutputInstruction instruction = new DOMOutputInstruction(wordState,BUFFER,buf.toString(),wordLang);
							program.add(instruction);
						}					
						wordState = false;
						buf = new StringBuffer();
						flushOutputProgram(initProgramNode,outDoc);
					}
					buf.append(c);
				}
			}
		}
	}

	public void flushOutputProgram(Node p, Document outDoc) {
		Stack nodeStack = new Stack();
		Element word = null;
		StringBuffer buf = new StringBuffer();
		StringBuffer origBuf = new StringBuffer();
		String langID = null;
		nodeStack.push(p);
		if (program.size()>0) {
			DOMOutputInstruction instruction = (DOMOutputInstruction)program.get(0);
			// Because all instructions in one program share a word state, the first one decides
			// whether the whole run goes inside a new "w" element.
			if (instruction.isWord()) {
				word = outDoc.createElement("w");
				p.appendChild(word);
				nodeStack.push(word);
			}
			//start theoretically unbalanced stuff
			Iterator stackIt = elementStack.iterator();
			// Stack iterates bottom to top, so elements still open from earlier runs are
			// re-created outermost first. They are shallow clones nested under the new top, which
			// keeps markup that spans a word boundary balanced.
			while (stackIt.hasNext()) {
				Node node = (Node)stackIt.next();
				node = node.cloneNode(false);
				p = (Node)nodeStack.peek();
				p.appendChild(node);
				nodeStack.push(node);
			}
		}
		Iterator iterator = program.iterator();
		while (iterator.hasNext()) {
			DOMOutputInstruction instruction = (DOMOutputInstruction)iterator.next();
			int type = instruction.getType();
			if (type==BUFFER) {
				String text = instruction.getStringValue();
				Language l = LanguageManager.getLanguageByID(instruction.getLang());
				// When the language has a filter, the unfiltered text is kept in origBuf for the
				// norm attribute, and the filtered text is what gets written.
				if (l.getCurrentFilter()!=null) {
					if (word != null) {
						origBuf.append(text);
					}
					text = l.filter(text);
				}
				p = (Node)nodeStack.peek();
				p.appendChild(outDoc.createTextNode(text));
				if (word != null) {
					buf.append(text);
				}
			} else if (type==ELEMENT_START) {
				//add element node, even when it holds text
				Node node = instruction.getNode();
				p = (Node)nodeStack.peek();
				node = p.appendChild(outDoc.importNode(node,false));
				nodeStack.push(node);
				// Also recorded in elementStack, so a word boundary inside this element lets the
				// next flush reopen it.
				elementStack.push(node);
			} else if (type==ELEMENT_END) {
				//step back!
				nodeStack.pop();
				// Both stacks pop together; if the element was reopened in this flush, nodeStack
				// pops that clone.
				elementStack.pop();
			}
			String testLangID = instruction.getLang();
			if (testLangID!=null) {
				// The last non-null language among the instructions decides the word's language.
				langID = testLangID;
			}
		}
		
		if (word != null) {
			//add def attributes
			if (langID==null) {
				langID = this.mainLang; //use main lang
			}
			OrthographicRules rules = new OrthographicRules(langID);
			// origBuf is non-empty only when a filter ran: norm then comes from the original text
			// and filt-norm from the filtered text. Otherwise norm comes from the written text.
			if (origBuf.length()>0) {
				word.setAttribute("norm",rules.normalize(origBuf.toString()));
				word.setAttribute("filt-norm",rules.normalize(buf.toString()));
			} else {
				word.setAttribute("norm",rules.normalize(buf.toString()));
			}
			// The lang attribute is set only when it differs from the main language.
			if (!langID.equals(mainLang)) {
				word.setAttribute("lang",langID);
			}
		}
		//end theoretically unbalanced stuff
		
		program.clear();
		
	}
	
	/**
	 * Appends the text of text nodes under n, depth-first, into the given buffer and returns that
	 * same buffer; other node types add nothing.
	 */
	public StringBuffer grabText(Node n, StringBuffer buf) {
		if (n.getNodeType()==Node.TEXT_NODE) {
			buf.append(n.getNodeValue());
		} else if (n.getNodeType()==Node.ELEMENT_NODE) {
			NodeList nl = n.getChildNodes();
			for (int i=0; i<nl.getLength(); i++) {
				grabText(nl.item(i),buf);
			}
			return buf;
		}
		return buf;
	}
	
}
