/*
 * Serializes a DOM tree as XML, rewriting text that matches known entity values as entity
 * references by sending each text node through EntityHelper.entitize. serializeNode switches on
 * node type. Document and fragment nodes fall through to a loop over their children, and elements
 * go to the inherited serializeElement. Text, CDATA, entity-reference, processing-instruction and
 * comment nodes are written directly. A document's DOCTYPE is written before its children, with a
 * reflective fallback for DocumentType classes that lack the ID accessors. The helper given to the
 * constructor serves every text node, so it must be non-null before any text is printed.
 */
package unnamed;

import java.io.IOException;
import java.lang.reflect.Method;

import org.apache.xml.serialize.OutputFormat;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class EntitizedXMLSerializer extends CustomXMLSerializer {

	/**
	 * Set by the constructor and read by printEscaped for every text node.
	 */
	protected EntityHelper entityHelper;
	
	public EntitizedXMLSerializer(OutputFormat format, EntityHelper entityHelper) {
		super(format);
		this.entityHelper = entityHelper;
	}

	/**
	 * Overrides the escaping hook. entitize both swaps matching substrings for references and
	 * escapes any leftover <, >, &, " and ', so its output is printed verbatim. Escaping it again
	 * would turn "&lt;" into "&amp;lt;".
	 */
	protected void printEscaped(String text) throws IOException {
		
		_printer.printText(entityHelper.entitize(text));
		
	}
	
	/**
	 * Only the document and fragment cases break out of the switch and reach the child loop at the
	 * bottom. Every other case returns, so elements recurse through serializeElement and leaf
	 * nodes are written once with no child walk.
	 */
	protected void serializeNode(Node node) throws IOException {
        int type = node.getNodeType();
        switch ( type ) {
            // save document
            case Node.DOCUMENT_NODE:
                Document document = (Document)node;
                DocumentType doctype = document.getDoctype();
                // Without a DOCTYPE no DTD is written, and the document goes straight to its
                // children.
                if ( doctype != null ) {
                    document.getImplementation();
                    
                    try {
	                    startDTD( doctype.getName(),
	                            doctype.getPublicId(),
	                            doctype.getSystemId() );
	                    String intSubset = doctype.getInternalSubset();
	                    // The internal subset is printed unchanged between startDTD and endDTD; a
	                    // null or empty subset adds nothing.
	                    if (intSubset != null && intSubset.length()>0) {
	                    	_printer.printText(intSubset);
	                    }
	                    endDTD();
	                    
                    } catch (SAXException e) {
                    	// A failure while writing the doctype reaches the caller as an I/O error.
                    	throw new IOException(e.getMessage(), e);
                    } catch (NoSuchMethodError nsme){
                    	//the DocumentType lacks the accessors: fetch publicID and systemID reflectively
	                    Class docTypeClass = doctype.getClass();
	                    // Each ID stays null if its method is missing, does not return String, or
	                    // throws, and the DTD is then started with null for it. The internal
	                    // subset is not written on this path.
	                    String publicId = null;
	                    String systemId = null;
	                    try {
		                    Method getPublicId = docTypeClass
		                    .getMethod("getPublicId", null);
		                    if (getPublicId.getReturnType().equals(String.class)) {
		                    	publicId = (String)getPublicId.invoke(doctype, null);
		                    }
	                    } catch (Exception e) {}
	                    try {
		                    Method getSystemId = docTypeClass
								.getMethod("getSystemId", null);
		                    if (getSystemId.getReturnType().equals(String.class)) {
		                    	systemId = (String)getSystemId.invoke(doctype, null);
		                    }
	                    } catch (Exception e) {}
                    	
	                    			
	                    // Errors on this path are printed and swallowed, so serialization goes on
	                    // to the children instead of failing.
	                    try {
		                    startDTD( doctype.getName(),
		                            publicId,
		                            systemId );
		                    endDTD();
	                    	
	                    } catch (Exception e) {
	                		e.printStackTrace();
	                    }
                    }
                }
                break;

            // save element
            case Node.ELEMENT_NODE: {
                serializeElement( (Element) node );
                return;
            }

            // save document fragment
            case Node.DOCUMENT_FRAGMENT_NODE:
                // A fragment writes nothing of its own; the break leads to the child loop, which
                // serializes its children in order.
                break;

            // save cdata
            case Node.CDATA_SECTION_NODE: {
                    String text = node.getNodeValue();
                    // A null value writes nothing, not even the CDATA markers.
                    if ( text != null ) {
                        {
                            startCDATA();
                            characters( node.getNodeValue() );
                            endCDATA();
                        } 
                    }
                }
                return;

            // save entity ref
            case Node.ENTITY_REFERENCE_NODE: {
                //print the reference as-is, bypassing the serializer's escaping
            	endCDATA(); //just in case
            	content();
            	// A reference named nbsp prints as "&nbsp;". The return means the referenced
            	// entity's children are never visited.
            	_printer.printText("&"+node.getNodeName()+";");
                return;
            }

            // save entity
            case Node.ENTITY_NODE:
                // nothing to do with entity,
                return;

            // save notation
            case Node.NOTATION_NODE:
                // nothing to do with notation,
                return;

            // print text
            case Node.TEXT_NODE: {
                    String text = node.getNodeValue();
                    if ( text != null ) {
                        {
                            // characters() would escape it one character at a time, past
                            // printEscaped(String) and so past entitize.
                            content();
                            printEscaped( text );
                        } 
                    }
                }
                return;

            // print processing instruction
            case Node.PROCESSING_INSTRUCTION_NODE: 
                try {
                    processingInstruction( node.getNodeName(), node.getNodeValue() );
                } catch (SAXException e) {
                    throw new IOException(e.getMessage(), e);
                }
                return;

            // print comment
            case Node.COMMENT_NODE:
                // Comments are dropped when the output format omits them, and also when their
                // value is null.
                if ( ! _format.getOmitComments() ) 
                {
                    String text = node.getNodeValue();
                    if ( text != null ) {
                        comment( node.getNodeValue() );
                    }
                }
                return;

            default:
                return;
        }

        // Depth-first in document order; each child goes back through the type switch.
        for ( Node child = node.getFirstChild(); child != null;
              child = child.getNextSibling() ) {
            serializeNode( child );
        }
    }

}
