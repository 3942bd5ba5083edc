package unnamed;

import java.io.IOException;
import java.net.URL;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 *	Wrapper for the Apache Xerces SAX parser, the sibling of DOMParserWrapper: a new
 *  non-validating parser for each call, without namespaces or the external DTD. (Xerces 1
 *  refuses to turn off external entities here.)
 */
public class SAXParserWrapper {

	public static void parse(String systemId, ContentHandler handler)
			throws GenericParseException {
		// "arboreal:" locations, bare or after the http prefix, are loaded as class resources, as in
		// DOMParserWrapper.
		if (systemId.startsWith("arboreal:") ||
			systemId.startsWith("http://arboreal/arboreal:")) {
			URL resource = SAXParserWrapper.class.getResource(
				systemId.substring(systemId.indexOf("arboreal:") + "arboreal:".length()));
			systemId = resource.toString();
		}
		parse(new InputSource(systemId), handler);
	}

	public static void parse(InputSource in, ContentHandler handler)
			throws GenericParseException {
		SAXParser parser = new SAXParser();
		try {
			parser.setFeature(DOMParserWrapper.FEATURE_VALIDATION, false);
			parser.setFeature("http://xml.org/sax/features/namespaces", false);
			parser.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			parser.setContentHandler(handler);
			if (handler instanceof ErrorHandler)
				parser.setErrorHandler((ErrorHandler)handler);
			parser.parse(in);
		} catch (SAXParseException e) {
			throw new GenericParseException(e.getMessage() + " (" + e.getSystemId() +
				", line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ")", e);
		} catch (SAXException e) {
			throw new GenericParseException(e.getMessage(), e);
		} catch (IOException e) {
			throw new GenericParseException(e.toString(), e);
		}
	}
}
