package unnamed;

import java.io.IOException;

import org.apache.xerces.dom.AttrImpl;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *	CustomXMLSerializer overrides serializeElement so that container elements
 *  without an xml:space attribute are serialized with a temporary, 
 *  unspecified xml:space="preserve".
 */
public class CustomXMLSerializer extends XMLSerializer {
	
	protected DocSpec spec;
	
	public CustomXMLSerializer(OutputFormat of) {
		super(of);
	}
	
	public void serialize(Document doc) throws IOException {
		// serializeElement reads spec, so it is looked up again for each document before
		// serializing.
		spec = DocSpecManager.getDocSpec(doc);
		super.serialize(doc);
	}
		
	protected void serializeElement(Element elem) throws IOException {
		if (spec.isContainer(elem.getNodeName()) && 
			!elem.hasAttribute("xml:space")) {
			elem.setAttribute("xml:space", "preserve");
			// But make sure "preserve" doesn't get output.
			AttrImpl attImp = (AttrImpl)(elem.getAttributeNode("xml:space"));		
			// Marked unspecified, it is left out of the output but still in place while this
			// element and its children are written.
			attImp.setSpecified(false);

			super.serializeElement(elem); 
			// Removed afterwards so the document does not keep the temporary attribute.
			elem.removeAttribute("xml:space");
		} else {
			super.serializeElement(elem);
		}
	}
}
