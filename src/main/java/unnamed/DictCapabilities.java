package unnamed;

import java.awt.Toolkit;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Class representing the capabilities of the dictionary server.
 * Contains a list of supported dictionaries arranged by language.
 */
public class DictCapabilities extends DefaultHandler {

	private String lang;         // currently parsed language

	/**
	 * All state is static and shared by every caller. queryCapabilities must run before the lookup
	 * methods, because langMaps stays null until then.
	 */
	private static boolean known = false;
	private static Map langMaps;
	private static Map defaults;

	/**.
	 * Check capabilities of the dictionary server.
	 * Fills a map from language codes ("en" etc.) to maps from choice
	 * names (e.g. "English translation") to lexicon identifiers
	 * ("en-en" etc.).
	 * @param src the owner providing the script base.
	 */
	public static void queryCapabilities(ContentOwner src) {
		known = false;
		StringBuffer loc = new StringBuffer();
		loc.append(src.getScriptBase());
		loc.append(DocSpec.GET_DICT);
		loc.append("?catalog=1");
		DictCapabilities capabilities = new DictCapabilities();
		// The maps are replaced before parsing. A failed or empty query therefore leaves empty
		// maps with known still false.
		langMaps = new HashMap();
		defaults = new HashMap();
		try {
			SAXParserWrapper.parse(loc.toString(), capabilities);
		}
		catch(GenericParseException e) {
			Toolkit.getDefaultToolkit().beep();
			CommonGUI.errorDialog("NoDictionary", null);
			return;
		}
		if(langMaps.size() == 0) {
			Toolkit.getDefaultToolkit().beep();
			CommonGUI.errorDialog("NoDictionary", null);
			return;
		}
		System.out.println("capabilities: " + langMaps);
		known = true;
	}

	/**.
	 * Checks if we know the capabilities of the dictionary server already.
	 */
	public static boolean areKnown() {
		return known;
	}

	/**.
	 * Forgets the known dictionary server capabilities.
	 */
	public static void forgetEverything() {
		// Only the flag is cleared. The maps and defaults stay readable until the next query
		// replaces them.
		known = false;
	}

	/**.
	 * Checks if a language is supported by the dictionary server.
	 */
	public static boolean supportsLanguage(String lang) {
		if(langMaps.get(lang) != null) return true;
		return false;
	}

	/**.
	 * Returns a map of all server-side dictionary choices for a given language.
	 */
	public static Map getChoicesForLanguage(String lang) {
		return (Map)langMaps.get(lang);
	}

	public static String getDefaultForLanguage(String lang) {
		return (String)defaults.get(lang);
	}

	public static void setDefaultForLanguage(String lang, String lex) {
		defaults.put(lang, lex);
	}

	/**.
	 * Callback handler for the DictCapabilities class, handles tags of
	 * the form
	 *  &lt;language code="grc"&gt;
	 *   &lt;choice code="LSJ" name="LSJ" default="yes"&gt;
	 *	   (etc.)
	 * Constructs one HashMap for each language containing the option names
	 * as keys and option values as values, puts all these HashMaps in another
	 * HashMap mapping language codes (e.g. "grc") to option HashMaps.
	 */
	public void startElement(String namespaceURI, String localName, String qName,
			Attributes atts) throws SAXException {
		
		if(qName.equals("language")) {
			// The code stays in effect for all following choice elements until the next language
			// element. Choices before any language element are dropped.
			lang = atts.getValue("code");
		}
		else if(qName.equals("choice")) {
			if(lang != null) {
				Map map = (Map)langMaps.get(lang);
				if(map == null) {
					langMaps.put(lang, map = new HashMap());
				}
				if(atts.getValue("code") != null && atts.getValue("name") != null) {
					// Keyed by display name. A repeated name keeps the last code.
					map.put(atts.getValue("name"), atts.getValue("code"));
					if(atts.getValue("default") != null &&
							atts.getValue("default").toLowerCase().startsWith("y")) {
						defaults.put(lang, atts.getValue("code"));
					}
				}
			}
		}
	}

}
