package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/* 
	An "Arboreal Catalog" controlling Arboreal's
	document location views. Used for URL mapping
	generally, and as a catalog for authoring
*/
public class Catalog extends DefaultHandler {

	/* catalog */
	Map map = new HashMap();
	Map slaveMap = new HashMap();
	Map catalogsSeen = new HashMap();
	/* generated catalog document and parsing helpers */
	Document generated;
	String currentEntry;
	String docBase;
	/* slaving helpers */
	String slaveURI;
	String matchURI;
	String slaveTitle;
	/* character data value */
	String value;
	/* parsing helpers */
	boolean inEntry;
	boolean inSlave;
	/* authoring helpers */
	boolean dirty = false;
	
	public static final String HOST = "archimedes";
	public static final String PREFIX = "http://" + HOST;
	public static final String RESOURCE_PREFIX = "arboreal:";
	public static final String RESOURCE_URL_PREFIX = "http://arboreal/arboreal:";

	public void startElement(String namespaceURI, String localName, 
				 String qName, Attributes atts) throws SAXException { 
		// entry?

		if (qName.equals("entry")) {
			// <entry xlink:href="locator">
			//   <location xlink:href="URL" />
			//   <title>title</title>
			// </entry>
			currentEntry = atts.getValue("xlink:href");
			if (currentEntry != null) {
				// prepend PREFIX (http://archimedes/)
				// ensure entry starts with http://archimedes
				// warn in other cases and drop entry

				if (currentEntry.indexOf(":/") > -1) {
					// have a url
					if (!currentEntry.startsWith(Catalog.PREFIX)) {
						System.err.println("ignoring catalog URL entry: " + currentEntry);
						// An empty entry leaves inEntry false, so the nested location and slave
						// elements are reported and skipped.
						currentEntry = "";
					} 
				} else if (currentEntry.startsWith("/")) {
					currentEntry = Catalog.PREFIX + currentEntry;
				} else
					currentEntry = Catalog.PREFIX + "/" + currentEntry;
				if (!currentEntry.equals("")) {
					inEntry = true;
				}
			}
		} else if (qName.equals("location")) { 
			if (!inEntry) {
				System.err.println("unexpected location parsing catalog");
				return;
			}
			// <location xlink:href="locator/URL" />
			String location = atts.getValue("xlink:href");
			if (location != null && !location.equals("")) {
				if (location.indexOf("://") == -1 && 
				    location.indexOf("file:/") != 0) {
					// add docBase
					location = docBase + location;
				}
				// A repeated locator overwrites the earlier location. Entries accumulate across
				// parse calls until clear().
				map.put(currentEntry, location);
			}
		} else if (qName.equals("slave")) {
			//  <slave xlink:href="uri">
			//     <matching xlink:href="uri/xpointer"/>
			//     <title>slave title</title>
			//  </slave>		
			if (!inEntry) {
				System.err.println("unexpected slave parsing catalog");
				return;
			}
			inSlave = true;
			slaveURI = atts.getValue("xlink:href");
			// The matching and title of a slave come from its own child elements only.
			matchURI = null;
			slaveTitle = null;
		} else if (qName.equals("matching")) {
			if (!inSlave) {
				System.err.println("unexpected matching parsing catalog");
				return;
			}
			matchURI = atts.getValue("xlink:href");
		}
		value = "";
	}

	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (qName.equals("entry")) {
			inEntry = false;
		} else if (qName.equals("title")) {
			// Any closing title sets slaveTitle, whether it sits inside a slave or directly in an
			// entry; each slave's start clears it.
			slaveTitle = value;
		} else if (qName.equals("slave") && inSlave) {
			// A slave outside an entry was skipped at its start.
			inSlave = false;
			// ensure we're valid:
			if (slaveURI == null || slaveURI.length() <= 0 || matchURI == null || 
			    matchURI.length() <= 0 || slaveTitle == null || slaveTitle.length() <= 0) {
				System.err.println("invalid slave in catalog");
				return;
			} else {
				// Slaves are keyed by the expanded entry URI, so getSlaveTitlesFor and
				// getSlaveMatch must build the key the same way.
				List slaveList = (List)slaveMap.get(currentEntry);
				if (slaveList == null) {
					slaveMap.put(currentEntry, slaveList = new ArrayList());
				}
				SlaveMatch sm = new SlaveMatch(slaveURI,matchURI,slaveTitle);
				boolean seen = false;
				// Duplicates are found by a linear scan with SlaveMatch.equals, which compares
				// URI, match and title.
				for (Iterator i = slaveList.iterator(); i.hasNext();) {
					SlaveMatch existing = (SlaveMatch)i.next();
					if (sm.equals(existing)) {
						seen = true;
					}
				}
				if (!seen) {
					slaveList.add(sm);
				}
			}
		}
	}

	public void characters(char[] ch, int start, int length) {
		// concat values:
		// SAX may deliver one text node in several calls, so the pieces are appended. The buffer
		// is reset by every startElement, so it holds only the text since the latest opening tag.
		value = value + new String(ch, start, length);
	}

	/* parse catalog into map */
	public int parse(String location, boolean ignoreErrors) {
		inEntry = false;
		// determine docBase:
		int m;
		if ((m = location.lastIndexOf("/")) > -1) {
			docBase = location.substring(0,m+1);
		} else {
			// Without any slash, the location is a file in the current directory, and so are
			// relative locations.
			docBase = "";
		}

		try {
			SAXParserWrapper.parse(location,this);
			// A catalog is recorded as seen only after a successful parse.
			catalogsSeen.put(location,Boolean.TRUE);
			// Returns the total number of mappings from all catalogs parsed so far, not just this
			// one. Returns -1 on failure.
			return map.size();
		} catch (GenericParseException e) {
			if (!ignoreErrors)
				CommonGUI.errorDialog(
						      "FailedCatalogParse",
						      new Object[] { e.getMessage() } 
						      );
			return -1;
		}
	}

	public int parse(String location) {
		return parse(location,false);
	}

	public boolean seen( String location ) {
		if ( catalogsSeen.get(location) != null )
			return true;
		return false;
	}

	public void clear() {
		map = new HashMap();
		slaveMap = new HashMap();
	}

	/* perform mapping on virtual (canonical) URLs. REMEMBER: virt != real! */
	public String translate(String canonical) {
		if (canonical.indexOf("://") > -1 ||
		    canonical.indexOf("file:/") > -1) {
			URL uri = null;
			try {
				uri = new URL(canonical);
			} catch (java.net.MalformedURLException e) {
				return canonical;
			}
			// test for PREFIX:
			if (uri.getProtocol().equals("http") &&
			    uri.getHost().equals(Catalog.HOST)) {
				return lookup(canonical,null);
			} else {
				return canonical;
			}
		} else {
			// Relative paths are looked up under PREFIX, but if nothing matches, the caller gets
			// the original path back, not the prefixed one.
			if (canonical.startsWith("/"))
				return lookup(Catalog.PREFIX + canonical,
					      canonical);
			else 
				return lookup(Catalog.PREFIX + "/" + canonical,
					      canonical);
		}
	}

	public URL translate(URL canonical) throws java.net.MalformedURLException {
		if (canonical.getProtocol().equals("http") &&
		    canonical.getHost().equals(Catalog.HOST)) {
			return new URL(lookup(canonical.toString(), null));
		} else {
			return canonical;
		}
	}

	private String lookup(String canonical, String defval) {
		String translation = (String)map.get(canonical);
		if (translation != null) return translation;
		// fall back to a mapping for the directory prefix, appending the last segment
		int p;
		if ((p = canonical.lastIndexOf("/")) > -1 && p < canonical.length()-1) {
			String prefix = canonical.substring(0,p+1);
			String base = canonical.substring(p+1,canonical.length());
			translation = (String)map.get(prefix);
			if (translation != null) {
				return translation + base;
			}
		}
		if (defval != null)
			return defval;
		else
			return canonical;
	}

	/* translated document base of the owner's XML file */
	public URL getRealDocBase(ContentOwner owner) {
		try {
			URL url = new URL(owner.getDocBase() + owner.getXMLFilename());
			// translate
			url = translate(url);
			// strip URL (remove last segment):
			String s = url.toExternalForm();
			int p;
			char c;
			if ((p = s.lastIndexOf("/")) < 1 || (c=s.charAt(p-1)) == '/' || c == ':') {
				return url;
			} 
			return new URL(s.substring(0,p+1));
		} catch (java.net.MalformedURLException e) {
			return owner.getDocBase();
		}
	}

	/* 
	   "authoring"/editor support:
	   - add data to catalog
	   - save catalog (as XML)
	*/

	public boolean add(String locator, 
			   String location, 
			   String type,
			   String author,
			   String title,
			   ArborAgent agent) {

		TextManager.getMessages();
		String virtURI = locator;
		if (locator.indexOf(":/") > -1) {
			if (!locator.startsWith(Catalog.PREFIX)) {
				CommonGUI.errorDialog(
						      "InvalidLocator",
						      new Object[] { Catalog.PREFIX }
						      );
				return false;
			} 
		} else if (locator.startsWith("/")) {
			virtURI = Catalog.PREFIX + locator;
		} else {
			virtURI = Catalog.PREFIX + "/" + locator;
		}
		if (generated == null) {
			createGenerated(agent);
		}
		// createGenerated leaves generated null when the skeleton fails to parse.
		if (generated == null) {
			return false;
		}
		Element entry = generated.createElement("entry");
		// The entry keeps the locator as given, while the map uses the expanded form. Parsing the
		// saved file expands it again.
		entry.setAttribute("xlink:href",locator);
		entry.setAttribute("type",type);
		if (author != null && !author.equals("")) {
			Node authorNode = generated.createElement("author");
			authorNode.appendChild(generated.createTextNode(author));
			entry.appendChild(authorNode);
		}
		if (title != null && !title.equals("")) {
			Node titleNode = generated.createElement("title");
			titleNode.appendChild(generated.createTextNode(title));
			entry.appendChild(titleNode);
		}
		Element locationNode = generated.createElement("location");
		locationNode.setAttribute("xlink:href",location);
		entry.appendChild(locationNode);
		generated.getDocumentElement().appendChild(entry);
		java.awt.Toolkit.getDefaultToolkit().beep();
		map.put(virtURI,location);
		dirty = true; // only after insert succeeded
		return true;
	}

	public void serialize(File file, ArborAgent agent) {
		if (generated == null) {
			createGenerated(agent);
		}
		if (generated == null) {
			return;
		}
		try {
			Serializer serializer = new Serializer(agent.getArborPanel());
			serializer.serialize(generated, file);
			// dirty is cleared only after the write succeeds, and checkForSaves reads it to report
			// success.
			dirty = false;
		} catch (IOException e) {
			java.awt.Toolkit.getDefaultToolkit().beep();
			CommonGUI.errorDialog("FailedWriteCatalog",null);
		}
	}

	private void createGenerated(ArborAgent agent) {
		try {
			generated =  
				DOMParserWrapper.parseDocument(
					Catalog.RESOURCE_URL_PREFIX + "skeletons/newcatalog.xml", agent);
		} catch (Exception e) {
			System.err.println("ERROR parsing " + Catalog.RESOURCE_URL_PREFIX + "skeletons/newcatalog.xml!");
		}
	}

	/* offers to save a modified catalog; returns false if the user cancelled */
	public boolean checkForSaves(ArborAgent agent) {
		ResourceBundle messages = TextManager.getMessages();
		if (dirty) {

			int res = JOptionPane.showConfirmDialog(null, 
								messages.getString("ConfirmDirtyCatalog"),
								messages.getString("Warning"),
								JOptionPane.YES_NO_CANCEL_OPTION, 
								JOptionPane.WARNING_MESSAGE);
			
			switch (res) {
			case JOptionPane.YES_OPTION:
				JFileChooser chooser = CommonGUI.getFileChooser();
				res = chooser.showSaveDialog(null);
				// Cancelling the file chooser cancels the whole close and keeps the unsaved
				// changes.
				if (res == JFileChooser.CANCEL_OPTION) {
					return false;
				} else {
					// store CWD:
					CommonGUI.storeCWD(chooser.getCurrentDirectory());
					File chosenFile = chooser.getSelectedFile();
					if (chosenFile.exists() && !CommonGUI.confirmOverwrite(agent.getArborPanel())) {
						return false; // cancelled
					}
					serialize(chosenFile, agent); // save
					return !dirty; // succeeded if not dirty anymore
				}
			case JOptionPane.NO_OPTION:
				return true;
			case JOptionPane.CANCEL_OPTION:
			default: // treat as cancelled
				return false; 
			}
		}
		return true; // no dirty
	}

	public boolean isDirty() {
		return dirty;
	}

	public int size() {
		return map.size();
	}

	// SLAVING
	
	public String[] getSlaveTitlesFor(String locator) {
		if (!locator.startsWith(Catalog.PREFIX)) {
			locator = Catalog.PREFIX + (locator.startsWith("/") ? "" : "/") + locator;
		}
		List slaveList = (List)slaveMap.get(locator);
		if (slaveList != null) {
			String[] ret = new String[slaveList.size()];
			for (int i = 0; i < slaveList.size(); i++) {
				SlaveMatch sm = (SlaveMatch)slaveList.get(i);
				ret[i] = sm.getTitle();
			}
			return ret;
		}
		return new String[0];
	}

	public SlaveMatch getSlaveMatch(String locator, int index) throws Exception {
		if (!locator.startsWith(Catalog.PREFIX)) {
			locator = Catalog.PREFIX + (locator.startsWith("/") ? "" : "/") + locator;
		}
		List slaveList = (List)slaveMap.get(locator);
		if (slaveList != null && slaveList.size() > index) {
			return (SlaveMatch)slaveList.get(index);
		}
		throw new Exception("Invalid locator/index");
	}

	protected class SlaveMatch {
		private String slaveURI;
		private String matchURI;
		private String title;

		public SlaveMatch(String slaveURI, String matchURI, String title) {
			this.slaveURI = slaveURI;
			this.matchURI = matchURI;
			this.title = title;
		}

		/**
		 * The URIs are stored untranslated and mapped through the current catalog on every call.
		 */
		public String getSlaveURI() {
			return translate(slaveURI);
		}

		public String getMatchURI() {
			return translate(matchURI);
		}

		public String getTitle() {
			return title;
		}

		public String toString() {
			return "slave(uri = '" + slaveURI + "', matching = '" + matchURI +
				"', title = '" + title + "')";
		}

		// equals test to avoid duplicates
		public boolean equals(Object obj) {
			if (!(obj instanceof SlaveMatch)) 
				return false;
			SlaveMatch other = (SlaveMatch)obj;
			if (slaveURI.equals(other.slaveURI) && matchURI.equals(other.matchURI) &&
			    title.equals(other.title))
				return true;
			return false;
		}
	}
}
