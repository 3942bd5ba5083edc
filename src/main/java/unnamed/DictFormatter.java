package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;

/**
 * Transforms dictionary entries and generates a reader containing the
 * resulting markup.
 */
public class DictFormatter {

	private StringWriter sw;
	private PrintWriter pw;
	private String content;
	private String base;
	private Perl5Util perlRE;
	private int listDepth;
	private boolean inBody;
	private boolean inGreek;
	private boolean inArabic;

	/**.
	 * Constructs a new <code>DictFormatter</code>.
	 * @param location the location of the dictionary entry we want to
	 * format.
	 */
	public DictFormatter(String location) throws IOException {
		int p = location.indexOf(DocSpec.GET_DICT);
		if(p > -1) base = location.substring(0, p);
		perlRE = new Perl5Util();
		parseDictEntry(location);
	}

	/**.
	 * Converts an ASCII decimal digit to its superscript equivalent.
	 */
	public char superscript(char c) {
		char r;
		switch(c) {
			case '2':  r = '\u00b2';  break;
			case '3':  r = '\u00b3';  break;
			case '1':  r = '\u00b9';  break;
			// Only digits are expected here. '0' + 8256 = U+2070, and '4' gives U+2074. The digits
			// 1 to 3 are handled above because their superscripts sit in the Latin-1 block.
			default:   r = (char)(c + 8256);  break;
		}
		return r;
	}

	/**.
	 * Handles XML element start tags.
	 */
	public void startElement(String raw) {
		String qName, atts;
		perlRE.match("/<(\\/?[A-Za-z0-9-]+)(\\/| .*?)?>/", raw);
		qName = perlRE.group(1);
		if(qName == null) return;
		// A closing tag matches the same pattern with a leading "/" and is routed to endElement.
		if(qName.startsWith("/")) {
			endElement(qName);
			return;
		}
		atts = perlRE.group(2);
		qName = qName.toLowerCase();
		if(qName.equals("meta")) return;
		if(atts == null) atts = "";
		if(base != null) {
			atts = perlRE.substitute("s/href=\"(?![a-z]+:\\/\\/)/href=\"" + 
																			Perl5Compiler.quotemeta(base)
																			+ "/", atts);
		}
		atts = perlRE.substitute("s/ ?\\/$//", atts);   // get rid of final "/"  (no end tags for tags that have no content)
		// Check for a "#" followed by a digit at the end, to produce a superscript.
		int l = content.length();
		// Example: "x#2" becomes "x²". Buffered text must be flushed before the tag is written.
		if(l >= 3) {
			char c = content.charAt(l-1);
			if(c >= '0' && c <= '9' && content.charAt(l-2) == '#') {
				content = content.substring(0, l-2) + superscript(c);
			}
		}
		if(inGreek) {
			// Entities are decoded with &amp; last and re-encoded with & first. That order keeps
			// "&amp;lt;" literal and avoids double escaping.
			content = perlRE.substitute("s/&lt;/</g", content);
			content = perlRE.substitute("s/&gt;/>/g", content);
			content = perlRE.substitute("s/&amp;/&/g", content);
			content = LanguageManager.getLanguageByID("el").filter(content);
			content = perlRE.substitute("s/&/&amp;/g", content);
			content = perlRE.substitute("s/</&lt;/g", content);
			content = perlRE.substitute("s/>/&gt;/g", content);
		}
		else if(inArabic) {
			content = perlRE.substitute("s/&lt;/</g", content);
			content = perlRE.substitute("s/&gt;/>/g", content);
			content = perlRE.substitute("s/&amp;/&/g", content);
			content = LanguageManager.getLanguageByID("ar").filter(content);
			content = perlRE.substitute("s/&/&amp;/g", content);
			content = perlRE.substitute("s/</&lt;/g", content);
			content = perlRE.substitute("s/>/&gt;/g", content);
		}
		pw.print(content);
		content = "";
		// This opened list is closed when the body ends.
		if(qName.equals("li") && listDepth == 0) {  // case of <li> with no <body>: add <ul>
			pw.print("<ul>");
			listDepth++;
		}
		if(qName.equals("title") && inBody) {
			pw.print("<i>");
		}
		else if(qName.equals("g")) {
			inGreek = true;
		}
		else if(qName.equals("ar")) {
			inArabic = true;
		}
		// These tags are not copied to the output.
		else if(qName.equals("q") || qName.equals("bibl") ||
						qName.equals("author") || (qName.startsWith("tr") && !qName.equals("tr"))
						) {
			;
		}
		else {
			pw.print("<" + qName + atts + ">");
		}
		if(qName.equals("body")) {
			inBody = true;
		}
		else if(qName.equals("ul") || qName.equals("ol")) {
			listDepth++;
		}
	}

	/**.
	 * Handles XML element end tags.
	 */
	public void endElement(String raw) {
		String qName = raw.substring(1, raw.length()).toLowerCase();
		int l = content.length();
		if(l >= 3) {
			char c = content.charAt(l-1);
			char prev = content.charAt(l-2);
			if(c >= '0' && c <= '9') {
				if(prev == '#') {
					// Example: "p#7" becomes "p⁷", and "p#12" becomes "p¹²". Only one or two
					// digits after "#" are converted.
					content = content.substring(0, l-2) + superscript(c);
				}
				else if(prev >= '0' && prev <= '9' && content.charAt(l-3) == '#') {
					content = content.substring(0, l-3) + superscript(prev)
						+ superscript(c);
				}
			}
		}
		if(inGreek) {
			content = perlRE.substitute("s/&lt;/</g", content);
			content = perlRE.substitute("s/&gt;/>/g", content);
			content = perlRE.substitute("s/&amp;/&/g", content);
			content = LanguageManager.getLanguageByID("el").filter(content);
			content = perlRE.substitute("s/&/&amp;/g", content);
			content = perlRE.substitute("s/</&lt;/g", content);
			content = perlRE.substitute("s/>/&gt;/g", content);
		}
		else if(inArabic) {
			content = perlRE.substitute("s/&lt;/</g", content);
			content = perlRE.substitute("s/&gt;/>/g", content);
			content = perlRE.substitute("s/&amp;/&/g", content);
			content = LanguageManager.getLanguageByID("ar").filter(content);
			content = perlRE.substitute("s/&/&amp;/g", content);
			content = perlRE.substitute("s/</&lt;/g", content);
			content = perlRE.substitute("s/>/&gt;/g", content);
		}
		pw.print(content);
		content = "";
		// This closes the list that startElement opened for a bare li.
		if(qName.equals("body") && listDepth > 0)  {
			pw.print("</ul>");
		}
		if(qName.equals("title") && inBody) {
			pw.print("</i>");
		}
		else if(qName.equals("g")) {
			inGreek = false;
		}
		else if(qName.equals("ar")) {
			inArabic = false;
		}
		else if(qName.equals("q") || qName.equals("bibl") ||
						qName.equals("author") || (qName.startsWith("tr") && !qName.equals("tr")) ||
						qName.equals("br") || qName.equals("li") || qName.equals("p")
						) {
			;
		}
		else {
			pw.print("</" + qName + ">");
		}
		if(qName.equals("ul") || qName.equals("ol")) {
			listDepth--;
		}
	}

	/**.
	 * Handles character data chunks.
	 */
	public void characters(String chars) {
		while(perlRE.match("/&#x([0-9A-Fa-f]{2,4});/", chars)) {
			String charCode = perlRE.group(1);
			try {
				int c = Integer.parseInt(charCode, 16);
				// Every occurrence of this code is replaced at once. The loop stops when no hex
				// reference remains.
				chars = perlRE.substitute("s/&#x" + charCode + ";/" + (char)c + "/g",
				chars);
			}
			catch(NumberFormatException e) {}
		}
		content += chars;
	}

	/**.
	 * Does the hard work of actually getting and parsing an entry
	 * from the dictionary server. A failure to read it is thrown to the caller.
	 */
	public void parseDictEntry(String location) throws IOException {
		StringBuffer buf = new StringBuffer();
		InputStream stream = null;
		try {
			URL url = new URL(location);
			URLConnection connection = url.openConnection();
			connection.connect();
			stream = connection.getInputStream();
			String contentType = connection.getContentType();
			String charset = null;
			if(contentType != null) {
				int cInd = contentType.indexOf("charset=");
				// The charset is the value after "charset=", up to any further parameter and
				// without quotes.
				if(cInd > -1) charset = contentType.substring(cInd + 8).split(";")[0].replace("\"", "").trim();
			}
			if(charset != null)
        System.out.println("charset = " + charset);
			InputStreamReader reader = (charset != null) ?
				new InputStreamReader(stream, charset) : new InputStreamReader(stream);
			char[] cbuf = new char[16384];
			int charsRead;
			while((charsRead = reader.read(cbuf, 0, 16384)) > -1) {
				buf.append(cbuf, 0, charsRead);
			}
		}
		catch(UnsupportedEncodingException e) {
			System.out.println(e);
			throw e;
		}
		catch(IOException e) {
			throw e;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if(stream != null) stream.close();
		}
		
		sw = new StringWriter();
		pw = new PrintWriter(sw);
		inBody = false;
		inGreek = false;
		inArabic = false;
		listDepth = 0;
		content = "";
		PatternMatcherInput pmi = new PatternMatcherInput(buf.toString());
		// Input is split into whole tags and runs of text. Each run is buffered until the next tag
		// flushes it.
		while(perlRE.match("/<.*?>|[^<>]+/s", pmi)) {
			String matched = perlRE.getMatch().toString();
			if(matched.startsWith("<")) {
				startElement(matched);
			}
			else {
				characters(matched);
			}
		}
		try {
			pw.close();
			sw.close();
		}
		catch(IOException e) {}
	}

	/**.
	 * @return A reader containing the formatted markup of the
	 * dictionary source.
	 */
	public Reader getReader() {
		return new StringReader(sw.getBuffer().toString());
	}

}
