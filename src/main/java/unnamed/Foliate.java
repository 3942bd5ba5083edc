/*
 * Converts an XML document into HTML, one file per "chap" element, wrapping each word of every "s"
 * element in a span whose id joins a running word count with a normalized form of the word. main
 * parses the input and loads the document spec and language spec, then for each chapter resets the
 * word counter and calls htmlize. htmlize walks the DOM with recursivelyHtmlize until it meets an
 * "s" element, whose text getSpan splits into words using the language's delimiters. All three
 * share the current-word state in static fields; marginal notes reached through arrows are
 * rendered by a nested walk that saves and restores that state on a stack.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An instance is passed to the DOM parser as its agent; the four callbacks below do nothing, and
 * getArborPanel returns null.
 */
public class Foliate implements ArborAgent
{
	public void showURL (URL u, String s) {}
	public void setTitleDesc (String s) {}
	public ArborPanel getArborPanel() { return null; }
	public void status (String msg, int flags) {}

	public static DocSpec spec;
	public static Document doc;
	public static String mainLang;
	public static String locator;
	/**
	 * word gathers the open word's escaped characters plus any break or arrow markup met inside
	 * it; wordN gathers only the characters and is what gets normalized into the span id.
	 */
	public static StringBuffer word;
	public static StringBuffer wordN;
	/**
	 * HTML of a marginal note met mid-word, written after that word's closing span and then
	 * cleared, so it appears once.
	 */
	public static StringBuffer postWordHook;
	public static Stack stack;
	public static List subcontainers = new ArrayList();
	public static Map outDocs = new HashMap();

	/**
	 * Running word number used in span ids; main resets it per chapter, so each output file starts
	 * again at w0.
	 */
	public static int wc;
	public static boolean inWord;

	/**
	 * Saves the open word before a nested walk of a note; popState must follow, undoing the three
	 * pushes in reverse order. postWordHook is not saved.
	 */
	private static void pushState ()
	{
		if (stack == null)
			stack = new Stack();
		stack.push (word);
		stack.push (wordN);
		stack.push (new Boolean (inWord));
	}

	private static void popState ()
	{
		inWord = ((Boolean)stack.pop()).booleanValue();
		wordN = (StringBuffer)stack.pop();
		word = (StringBuffer)stack.pop();
	}

	/** Text as HTML: its markup characters written as entities. */
	private static String escape (String s)
	{
		return s.replace ("&", "&amp;").replace ("<", "&lt;").replace (">", "&gt;");
	}

	/**
	 * Clearing postWordHook first keeps a note left over from an earlier chapter out of this one.
	 */
	private static String htmlize (Node n)
	{
		postWordHook = null;
		return recursivelyHtmlize (n, new StringBuffer(), null).toString();
	}

	/**
	 * className is null on the main walk and "marginal" inside a note, where it becomes the class
	 * of each sentence span. "info" subtrees are dropped, and any element other than "p" or "s" is
	 * transparent, so a "pb" writes its break and then its children.
	 */
	private static StringBuffer recursivelyHtmlize (Node n, StringBuffer buf,
						String className)
	{
		// Text outside an "s" element falls through and adds nothing to the output.
		if (n.getNodeType() == Node.ELEMENT_NODE) {
			Element e = (Element)n;
			if (e.getNodeName().equals ("info"))
				return buf;

			if (e.getNodeName().equals ("pb"))
				buf.append ("<br><!-- PB -->\n");
			String id = e.getAttribute ("id");
			if (id.equals (""))
				id = e.getAttribute ("xml:id");

			if (e.getNodeName().equals ("p")) {
				String type = e.getAttribute ("type");
				// A marginal note is written only where its arrow calls it, with a class name.
				if (type.equals ("margin") && className == null)
					return buf;
				String tag;
				if (type.equals ("head"))
					tag = "h1";
				else
					tag = "p";

				buf.append ("<" + tag + " id=\"" + id + "\">");
				NodeList children = e.getChildNodes();
				for (int i = 0; i < children.getLength(); ++i)
					buf = recursivelyHtmlize (children.item(i),
								  buf, className);
				buf.append ("</" + tag + ">\n");
				return buf;
			} else if (! e.getNodeName().equals ("s")) {
				NodeList children = e.getChildNodes();
				for (int i = 0; i < children.getLength(); ++i)
					buf = recursivelyHtmlize (children.item(i),
								  buf, className);
				return buf;
			}

			// Each "s" starts with an empty word, and its text is split in the language that the
			// spec gives for the element, falling back to mainLang.
			word = new StringBuffer();
			wordN = new StringBuffer();
			buf.append ("<span id=\"" + id + "\"" + 
				    (className != null ? 
					 (" class=\"" + className + "\"") : "")
				    + ">");
			inWord = false;
			buf.append (getSpan (e, new StringBuffer(),
					     spec.getNodeLang (e, mainLang)));
			buf.append ("</span>");
		}
		return buf;
	}

	/**
	 * Example, if a space is an end delimiter: text "ab c" yields a span w0 holding "ab" followed
	 * by the space; then "c" opens a word that stays open across later nodes until a delimiter or
	 * the end of the "s" element closes it.
	 */
	private static StringBuffer getSpan (Node n, StringBuffer buf,
					     String lang)
	{
		if (n.getNodeType() == Node.ELEMENT_NODE) {
			Element e = (Element)n;
			if (e.getNodeName().equals ("lb")) {
				if (inWord)
					word.append ("<br>\n");
				else
					buf.append ("<br>\n");
			} else if (e.getNodeName().equals ("pb")) {
				if (inWord)
					word.append ("<br><!-- PB -->\n");
				else
					buf.append ("<br><!-- PB -->\n");
			} else if (e.getNodeName().equals ("arrow.to.target")) {
				// The note rendered is the parent of the element whose ID matches "n". Its arrow
				// image calls show with that parent's id or xml:id.
				String noteID = e.getAttribute ("n");
				// An arrow whose note is not found by a declared ID is left out.
				Element target = noteID.equals ("") ? null
					: doc.getElementById(noteID);
				if (target != null) {
					Element containerNote = (Element)
						target.getParentNode();
					String containerId =
						containerNote.getAttribute ("id");
					if (containerId.equals(""))
						containerId =
						containerNote.getAttribute
							      ("xml:id");
					// A note cannot go inside a word span, so mid-word it is held in postWordHook
					// and written after the word closes.
					if (inWord) {
						word.append
						("<img src=\"up_arrow.gif\""
						 + " onClick=\"show('"
						 + containerId + "', this)\""
						 + ">");

						pushState();
						postWordHook =
							recursivelyHtmlize
							(containerNote,
							 new StringBuffer(),
							 "marginal");
						popState();
					} else {
						buf.append
						("<img src=\"up_arrow.gif\""
						 + " onClick=\"show('"
						 + containerId + "', this)\""
						 + ">");
						pushState();
						buf.append
						(recursivelyHtmlize
						 (containerNote,
						 new StringBuffer(),
						 "marginal"));
						popState();
					}
				}
			} else if (e.getNodeName().equals ("foreign")) {
				// Before each child, an open non-empty word is closed, so a change of language
				// always splits words; the children are read in the foreign element's language.
				NodeList children = e.getChildNodes();
				for (int i = 0; i < children.getLength(); ++i) {
					if (inWord && word.length()>0) {
						OrthographicRules rules =
							new OrthographicRules
							(lang);
						buf.append ("<span id=\"w"
							    + (wc++) + "." +
							    rules.normalize
							    (wordN.toString())
							    + "\">" 
							    + word
							    + "</span>");
						if (postWordHook != null) {
							buf.append (postWordHook);
							postWordHook = null;
						}
						word = new StringBuffer();
						wordN = new StringBuffer();
					}
					inWord = false;
					buf = getSpan (children.item(i), buf,
						       spec.getNodeLang
						       (e, mainLang));
				}
			} else {
				NodeList children = e.getChildNodes();
				for (int i = 0; i < children.getLength(); ++i)
					buf = getSpan (children.item(i), buf, lang);
			}
			
		} else if (n.getNodeType() == Node.TEXT_NODE) {
			Language l = LanguageManager.getLanguageByID(lang);
			String text = n.getNodeValue();
			String delimS = l.getStartDelims(false);
			String delimE = l.getEndDelims(false);
			OrthographicRules rules = new OrthographicRules (lang);
			for (int i = 0; i < text.length(); ++i) {
				char c = text.charAt (i);
				if (! inWord) {
					// Outside a word, any delimiter is copied as is. Inside one, only end
					// delimiters close it, so a start-only delimiter becomes part of the word.
					if (delimS.indexOf(c) == -1 &&
					    delimE.indexOf(c) == -1) {
						inWord = true;
					} else {
						buf.append (c);
					}
				}
				if (inWord) {
					if (delimE.indexOf(c) > -1) {
						buf.append ("<span id=\"w"
							    + (wc++) + "."
							    + rules.normalize
							    (wordN.toString())
							    + "\">" 
							    + word + "</span>" +c);
						if (postWordHook != null) {
							buf.append
							(postWordHook);
							postWordHook=null;
						}
						inWord = false;
						word = new StringBuffer();
						wordN = new StringBuffer();
					} else {
						// Each character is escaped on its own, so markup characters reach both
						// buffers, and thus the normalizer, as entities.
						word.append(escape (String.valueOf (c)));
						wordN.append(escape (String.valueOf (c)));
					}
				}
			}
		}
		// Closes a word still open when its "s" element ends, with no delimiter after it.
		if (n.getNodeName().equals ("s") && inWord) {
			OrthographicRules rules = new OrthographicRules (lang);
			buf.append ("<span id=\"w" + (wc++) + "."
				    + rules.normalize (wordN.toString())
				    + "\">" 
				    + word
				    + "</span>");
			if (postWordHook != null) {
				buf.append (postWordHook);
				postWordHook = null;
			}
			inWord = false;
			word = new StringBuffer();
			wordN = new StringBuffer();
		}
		return buf;
	}

	/**
	 * Exit codes: 1 for wrong argument count, 2 for a bad file URL, 3 for a parse failure.
	 */
	public static void main (String argv[])
	{
		if (argv.length != 3) {
			System.err.println ("Usage: java Foliate <input.xml> "+
					    "<output-prefix> <langspec.xml>");
			System.exit(1);
		}
		File f = new File (argv[0]);
		URL url = null;
		try {
			url = f.toURL();
		} catch (MalformedURLException e) {
			System.exit(2);
		}
		Foliate arbor = new Foliate();
		System.err.println ("Parsing XML . . .");
		try {
			DOMParserWrapper domParser = new DOMParserWrapper();
			domParser.initialize();
			doc = domParser.parseDocument (url, arbor); 
		} catch (Exception e) {
			System.err.println (e);
			System.exit(3);
		}
		
		System.err.println ("Getting metadata . . .");
		TextManager.readProperties();
		Properties properties = TextManager.getProperties();
		DocSpecManager.parseDocSpecs();

		// Properties and doc specs must be loaded before the spec is chosen, and languages
		// installed before the main language is resolved or getSpan looks one up.
		spec = DocSpecManager.getDocSpec (doc);

		String langspecFile = argv[2];
		LanguageManager.installDefaultLanguage();
		if (langspecFile != null)
			LanguageManager.parse (langspecFile);

		mainLang = DocSpec.applyXPath (doc, spec.getQLang(),
					       properties.getProperty
					       ("defaultlang"));
		mainLang = DocSpec.resolveLang (mainLang);
		locator = DocSpec.applyXPath (doc, spec.getQLocator(),
					      f.getName());
		String author = DocSpec.applyXPath (doc, spec.getQAuthor(), "");
		String title = DocSpec.applyXPath (doc, spec.getQTitle(), "");
		String pre = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01"+
			" Transitional//EN\" "+
			"\"http://www.w3.org/TR/html4/loose.dtd\">\n"+
			"<html>\n<head>\n"+
			"<title>"+escape (author)+","+escape (title)+"</title>\n" +
			"<META HTTP-EQUIV=\"Content-Type\" " + 
			"CONTENT=\"text/html; charset=UTF-8\">\n" +
		"<style type=\"text/css\">\n" +
		".marginal { display: none; background-color: #ffffcc; color: #000033; }\n" +
		"</style>\n" +
		"</head>\n<body>\n";
		String post = "</body></html>\n";
		
		NodeList chaps = doc.getElementsByTagName ("chap");
		int ch = 1;
		for (int i = 0; i < chaps.getLength(); ++i) {
			try {
				System.out.println ("Processing chapter "+ch
						    + " . . .");
				wc = 0;
				// With prefix "out", chapters go to out-ch1.html, out-ch2.html and so on.
				String filename = argv[1]+"-ch"+(ch++)+".html";
				FileOutputStream fos =
					new FileOutputStream (filename);
				try {
					OutputStreamWriter osw =
						new OutputStreamWriter (fos, "UTF-8");
					String output = htmlize (chaps.item(i));
					osw.write (pre, 0, pre.length());
					osw.write (output,0,output.length());
					osw.write (post, 0, post.length());
					osw.close();
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				System.err.println (e);
			}
		}

		System.exit(0);
	}
}
