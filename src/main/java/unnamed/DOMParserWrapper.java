/*
 * Parses XML with one shared, non-validating Xerces parser, resolving each location either as a
 * class-path resource after an "arboreal:" prefix or through the catalog. The anonymous parser
 * subclass records every internal entity declaration into entityMap during a parse. Each parse
 * then files that map against the resulting Document in realEntities, where
 * retrieveEntityValueMapFor hands it out once. initialize runs lazily on the first parse. Both
 * parse methods are synchronized because the parser, entityMap and realEntities are shared static
 * state.
 */
package unnamed;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 *	Wrapper for Apache Xerces XML parser.  Simple way to parse files according
 *  to the specification.
 */
public class DOMParserWrapper {

	// Some Xerces properties:
	public static final String FEATURE_VALIDATION = 
		   "http://xml.org/sax/features/validation";
	public static final String FEATURE_CREATE_ENTITY_REF_NODES = 
		   "http://apache.org/xml/features/dom/create-entity-ref-nodes";
	public static final String FEATURE_EXTERNAL_GENERAL_ENTITIES = 
		   "http://xml.org/sax/features/external-general-entities";
	public static final String FEATURE_EXTERNAL_PARAMETER_ENTITIES = 
		   "http://xml.org/sax/features/external-parameter-entities";

	private static final DOMParser parser = new DOMParser() {
		/**
		 * The purpose of this override is to keep track of the original 
		 * entity names, keyed by their values, since the parser replaces
		 * entities with the values they correspond to.
		 */
   		public void internalEntityDecl(int entityNameIndex, int entityValueIndex)
   				throws Exception {
   			// Keys are replacement values and values are entity names, so a later declaration with
   			// the same value replaces the earlier name; entityMap is non-null here because each
   			// parseDocument sets it before parsing.
   			entityMap.put(fStringPool.toString(entityValueIndex), 
   				fStringPool.toString(entityNameIndex));
   			super.internalEntityDecl(entityNameIndex, entityValueIndex);
   		}
	};
	
	private static Catalog catalog = new Catalog();
	
	/**
	 * Holds one entry per parsed Document; retrieval sets the value to null but keeps the key.
	 */
	private static Map realEntities = new HashMap();
	
	private static Map entityMap;

	private static boolean initialized = false;
	
	private static final boolean DEBUG = true;
	
	public static void initialize() {
		// A feature the parser rejects is only printed and parsing goes on, and initialized is set
		// either way, so a failed feature is never retried.
		try {
			parser.setFeature(FEATURE_VALIDATION, false);
			parser.setFeature(FEATURE_CREATE_ENTITY_REF_NODES, false);
			parser.setFeature(FEATURE_EXTERNAL_GENERAL_ENTITIES, false);
			parser.setFeature(FEATURE_EXTERNAL_PARAMETER_ENTITIES, false);
		} catch (SAXNotRecognizedException e) {
			System.err.println(e);
		} catch (SAXNotSupportedException e) {
			System.err.println(e);
		}
		initialized = true;
	}
	
	public static void loadCatalog(String loc, ArborAgent agent) {
		// A status line is shown only for a non-negative count, a non-null agent and while DEBUG
		// is set.
		int count = catalog.parse(loc);
		if (DEBUG && count > -1 && agent != null)
			agent.status("Entries in catalog: " + count, ArborPanel.INFO);
	}

	public static void loadCatalog(String loc, ArborAgent agent, 
			boolean ignoreErrors) {
		int count = catalog.parse(loc, ignoreErrors);
		if (DEBUG && count > -1 && agent != null)
			agent.status("Entries in catalog: " + count, ArborPanel.INFO);
	}
	
	public static void setErrorHandler(ErrorHandler err) {
		parser.setErrorHandler(err);
	}
	
	public static DOMParser getParser() {return parser;}
	
	public static Catalog getCatalog() {return catalog;}
	
	public static synchronized Document parseDocument(String loc, ArborAgent agent) 
			throws SAXException, IOException  {
		if (!initialized) initialize();
		// A fresh map for each parse, created before parsing so the entity override fills this
		// document's map and not the previous one.
		entityMap = new HashMap();

		if (loc.startsWith("arboreal:") || 
			loc.startsWith("http://arboreal/arboreal:")) {
			String rpath = loc.substring(loc.indexOf("arboreal:") +
				"arboreal:".length());
			URL resource = DOMParserWrapper.class.getResource(rpath);
			if (DEBUG && agent != null) 
				agent.status("Parsing " + resource, ArborPanel.INFO);
			parser.parse(resource.toString());
			if (DEBUG && agent != null) 
				agent.status("Parsed " + resource, ArborPanel.INFO);
		} else {
			String actual = catalog.translate(loc);
			if (DEBUG && agent != null) agent.status("Parsing " + actual, 
						ArborPanel.INFO);
			parser.parse(actual);	
			if (DEBUG && agent != null) agent.status("Parsed " + actual, 
						ArborPanel.INFO);
		}
		
		// getDocument returns the tree of the most recent parse on the shared parser, which is why
		// this must run inside the synchronized method.
		Document doc = parser.getDocument();
		hashEntities(doc, entityMap);
		return doc;
	}
	
	public static synchronized Document parseDocument(URL url, ArborAgent agent) 
			throws SAXException, IOException, MalformedURLException  {
		String loc = url.toExternalForm();
		entityMap = new HashMap();
		if (!initialized) initialize();

		if (loc.startsWith("arboreal:") || 
			loc.startsWith("http://arboreal/arboreal:")) {
			String rpath = loc.substring(loc.indexOf("arboreal:") +
				"arboreal:".length());
			URL resource = DOMParserWrapper.class.getResource(rpath);
			if (DEBUG && agent != null)
				agent.status("Parsing " + resource, ArborPanel.INFO);
			parser.parse(resource.toString());
			if (DEBUG && agent != null)
				agent.status("Parsed " + resource, ArborPanel.INFO);
		} else {
			// Uses the catalog's URL overload; the result's string form is what the parser
			// receives.
			URL actual = catalog.translate(url);
			if (DEBUG && agent != null) agent.status("Parsing " + actual, 
								ArborPanel.INFO);
			parser.parse(actual.toString());	
			if (DEBUG && agent != null) agent.status("Parsed " + actual, ArborPanel.INFO);
		}
		
		Document doc = parser.getDocument();
		hashEntities(doc, entityMap);
		return doc;
	}

	private static void hashEntities(Document doc, Map entityMap) {
		realEntities.put(doc, entityMap);	
	}
	
	public static synchronized Map retrieveEntityValueMapFor(Document doc) {
		Map map = (Map)realEntities.get(doc);
		// Clear the stored map once it has been retrieved.
		realEntities.put(doc, null);	
		return map;
	}


}
