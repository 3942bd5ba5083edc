/*
 * Dictionary lookup window: a combo box picks a dictionary for the current language, a text field
 * takes a headword, and an HTML pane shows the result. Both the headword field and the combo box
 * rewrite the currently shown URL with Perl-style substitutions (the word= and name= parameters)
 * and pass it to showURL. showURL records the URL as currentURL, fetches the page through
 * DictFormatter and renders it with loadHTML, and links clicked in the pane take the same path.
 * initForLanguage must run first, since it sets lang and perlRE, and a page must have been shown
 * so that currentURL is non-null before either listener rewrites it.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.ChangedCharSetException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.Perl5Compiler;

public class DictTool
	extends ArborFrame
	implements ItemListener
	{
	private	JEditorPane		editorPane;
	private JComboBox		chooser;
	private	JTextField		lookup;

	private	ResourceBundle	messages;
	private	Perl5Util		perlRE;

	/**
	 * Last URL accepted by showURL, even if its fetch later failed; it is the template for
	 * lookups, dictionary switches and the external browser, and is null until the first showURL.
	 */
	private	URL				currentURL;

	/**
	 * Font settings read from TextManager at the end of initUI; loadHTML turns them into the
	 * page's body font rule.
	 */
	private String			fontName;
	/**
	 * Language ID set by initForLanguage; it picks the orthographic rules, the decoding filter and
	 * the dictionary choices.
	 */
	private String			lang;
	private	int				fontSize;

	public	DictTool(
		ResourceBundle 	messages)
			{
			super(messages.getString("Dictionary"));
			this.messages = messages;

			initUI();
			}

	private void initUI()
		{
		setSize(500, 600);
		setLocation(100, 100);

		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		JPanel p = new JPanel();
		 p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		 chooser = new JComboBox();
		  p.add(chooser);
		  JPanel headwordPanel = new JPanel();
		   headwordPanel.add(new JLabel(messages.getString("Headword") + " "));
		   headwordPanel.setLayout(new FlowLayout());
		   // The 60-pixel strut gives the flow-laid headword row its height.
		   headwordPanel.add(Box.createVerticalStrut(60));
		   headwordPanel.add(lookup = new JTextField(10));
		    p.add(headwordPanel);
		   JButton externalButton = new JButton(messages.getString("ViewExternalButton"));
		    externalButton.addActionListener(new ActionListener()
		    	{
  			public void actionPerformed(ActionEvent ae)
  				{
					viewInExternalBrowser();
  				}	
		    	});
		    p.add(externalButton);
			lookup.setFont(new Font(
				TextManager.getProperty("fontname", "SansSerif"), 
					Font.PLAIN, TextManager.getProperty("fontsize", 12)));
			lookup.addActionListener(new ActionListener()
				{
				public void	actionPerformed(
					ActionEvent	ae)
						{
						String	lemma = lookup.getText();
						// The typed headword is normalized by the language's orthographic rules,
						// then decoded by the language's current filter if one is set.
						OrthographicRules rules = new OrthographicRules(lang);
						lemma = rules.normalize(lemma);
						Language language = LanguageManager.getLanguageByID(lang);
						PluggableFilter f = language.getCurrentFilter();
						if (f != null)
							lemma = f.decode(lemma);
						String		template = currentURL.toExternalForm();
						try
							{
							// URL-encoded as ISO-8859-1; if that encoding is unsupported, the
							// error is printed and the lemma goes on unencoded.
							lemma = CompatURLEncoder.encode(lemma, "iso-8859-1");
							}
						catch (UnsupportedEncodingException uee)
							{
							System.err.println(uee);
							}
						// The lemma is escaped with quotemeta before it is spliced into the
						// substitution expression.
						lemma = Perl5Compiler.quotemeta(lemma);
						// Only the first word= parameter's value is replaced, up to the next '&':
						// with "...?name=X&word=old&x=1" and lemma "cat" the result is
						// "...?name=X&word=cat&x=1". A template without word= comes back
						// unchanged.
						template = perlRE.substitute("s/word=[^&]*/word=" + lemma + "/", template);
						URL	newURL = null;
						try
							{
							newURL = new URL(template);
							}
						catch (MalformedURLException mue)
							{
							System.err.println("Internal error forming " + template);
							}
						showURL(newURL);
						}
				});
			KeyboardHandler.registerCaretListeners(lookup);
		  c.add(p, BorderLayout.NORTH);
		 editorPane = new JEditorPane();
		  editorPane.setEditable(false);
		  // Link clicks in the pane go back through showURL, so a followed link becomes
		  // currentURL.
		  editorPane.addHyperlinkListener(new LinkActivator()); 
		  editorPane.setBackground(Color.white);
		 c.add(new JScrollPane(editorPane), BorderLayout.CENTER);

		// Closing only hides the frame, so the same instance is reused; loadHTML shows it again
		// after each successful load.
		addWindowListener(new WindowAdapter() 
			{
			public void windowClosing(WindowEvent e) 
				{
				setVisible(false);
				}
			});
		fontSize =   TextManager.getProperty("fontsize", 12);
		fontName = TextManager.getProperty("fontname", "SansSerif");
		}

	/**
	 *	Sets up the possible dictionary choice in the combo box for
	 *	the specified language.
	 *
	 *	@param lang		Language ID
	 *	@param perlRE	Regular-expression parser for building dictionary URLs
	 */
	public	void initForLanguage(
		String		lang,
		Perl5Util	perlRE)
			{
			this.lang = lang;
			this.perlRE = perlRE;
			try
				{
				// The listener is detached so the setModel and setSelectedIndex calls below do not
				// fire itemStateChanged; any exception from the removal is ignored.
				chooser.removeItemListener(this);
				}
			catch (Exception e)
				{
				}
			// Keys are the display names shown in the combo box, sorted; values are the lexicon
			// identifiers placed in the name= parameter.
			Map capabilities = DictCapabilities.getChoicesForLanguage(lang);
			List choices = new ArrayList(capabilities.keySet());
			Collections.sort(choices);
			chooser.setModel(new DefaultComboBoxModel(choices.toArray()));
			String		defaultLex = DictCapabilities.getDefaultForLanguage(lang);
			// Selects the first sorted key whose lexicon equals the stored default; if none
			// matches, the model keeps its initial selection.
			for (int i = 0; i < choices.size(); ++i)
				{
				if (capabilities.get(choices.get(i)).equals(defaultLex))
					{
					chooser.setSelectedIndex(i);
					break;
					}
				}

			// Re-attached only after setup, so only later selection changes rewrite the URL.
			chooser.addItemListener(this);
			}

	/**
	 * Reads the page into a fresh HTMLDocument and then adds a body font rule; with fontSize 12
	 * and fontName "SansSerif" the rule is "body { font: 12 SansSerif }".
	 */
	private void loadHTML(
		Reader reader)
			{
			try 
				{
				editorPane.setContentType("text/html");
				HTMLDocument doc = new HTMLDocument();
				editorPane.read(reader, doc);
				StyleSheet stylesheet = ((HTMLDocument)editorPane.getDocument()).getStyleSheet();
				String fontspec = fontSize + " " + fontName;
				stylesheet.addRule("body { font: " + fontspec + " }");

				setVisible(true);
				} 
			catch (javax.swing.text.ChangedCharSetException e) 
				{
				// On a charset change request the reader is closed and the charset is only
				// reported; the page is not read again.
				try
					{
					reader.close();
					}
				catch (IOException ioe)
					{
					}
				String charset = getNewCharSet(e);
				System.err.println("Requested change to charset '" +
					charset + "'; shouldn't have happened!");
				} 
			catch (IOException e) 
				{
				System.err.println(e);
				}
			catch (NullPointerException npe)
				{
				// Any NullPointerException during the load is shown to the user as the
				// NoDictionary error.
				CommonGUI.errorDialog("NoDictionary", null);
				}
			}

	/**
	 *	Display a given URL in the scrolling text-pane.
	 *
	 *	@param url		URL to display
	 */
	public void	showURL(
		URL		url)
			{
			// The check matches "javascript:" or "mailto:" anywhere in the URL text, not only as
			// the scheme; on rejection currentURL is left as it was.
			if (url.toString().indexOf("javascript:") > -1)
				{
				CommonGUI.errorDialog("UnsupportedProtocolError", 
					new Object[] {"javascript"});
				return;
				}
			else if (url.toString().indexOf("mailto:") > -1)
				{
				CommonGUI.errorDialog("UnsupportedProtocolError", 
					new Object[] {"mailto"});
				return;
				}
			// Stored before the fetch, so a later lookup still uses this URL even if reading it
			// fails.
			currentURL = url;
			System.out.println("Reading " + url + " . . .");
			try
				{
				DictFormatter dictf = new DictFormatter(url.toString());
				// The headword field is cleared before each load.
				lookup.setText("");
				loadHTML(dictf.getReader());
				}
			catch (IOException e)
				{
				CommonGUI.errorDialog(messages.getString("FailedOpenLink"));
				}				
			}

	public void viewInExternalBrowser()
		{
		// With nothing shown yet there is no URL to open, so the user only hears a beep.
		if (currentURL == null)
			{
			Toolkit.getDefaultToolkit().beep();
			return;
			}
		try
			{
			BrowserLauncher.openURL(currentURL.toString());
			}
		catch (IOException ioe)
			{
			CommonGUI.errorDialog("FailedGetURL", new Object[] {ioe.getMessage()});
			}
		}

	/**
	 * Switches to a hand cursor while the pointer is over a link, restores the default cursor on
	 * exit, and follows the link through showURL when it is activated.
	 */
	class LinkActivator 
		implements HyperlinkListener 
		{
  	public void hyperlinkUpdate(HyperlinkEvent evt) 
  		{
			HyperlinkEvent.EventType type = evt.getEventType();
	   		if (type == HyperlinkEvent.EventType.ENTERED)
  	  		{
	   		editorPane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	   		}
  		else if (type == HyperlinkEvent.EventType.EXITED)
  	  		{
	   		editorPane.setCursor(Cursor.getDefaultCursor());
		   	}
  		else if (type == HyperlinkEvent.EventType.ACTIVATED)
  			{
			showURL(evt.getURL());	
			}	
  		}
		}

	public	void	itemStateChanged(
		ItemEvent	evt)
			{
			// Only the SELECTED event acts; the DESELECTED event for the previous item is ignored.
			if (evt.getStateChange() == ItemEvent.SELECTED)
				{
				//	Set the dictionary
				Map capabilities = DictCapabilities.getChoicesForLanguage(lang);
				String		lexicon = (String)capabilities.get(chooser.getSelectedItem());
				try
					{
					lexicon = CompatURLEncoder.encode(lexicon, "iso-8859-1");
					}
				catch (UnsupportedEncodingException uee)
					{
					System.err.println(uee);
					}
				String		loc = currentURL.toExternalForm();
				// The lazy match stops at the first '&' or at the end, and $1 puts the delimiter
				// back: "...?name=old&word=cat" with lexicon "new" becomes
				// "...?name=new&word=cat". A URL without name= is reloaded unchanged.
				loc = perlRE.substitute(
					"s/name=.*?(&|$)/name=" + lexicon + "$1/", loc);
				try
					{
					showURL(new URL(loc));
					// Reached even when the page failed to load, because showURL handles a
					// failed read itself. The default is kept unencoded, as the map holds it.
					DictCapabilities.setDefaultForLanguage(lang,
						(String)capabilities.get(chooser.getSelectedItem()));
					}
				catch (MalformedURLException mue)
					{
					System.err.println(mue);
					}
				}
			}

	/**
	 *	Pull the character-set specification out of a
	 *	ChangedCharSetException.  By default, this assumes 
	 *	the encoding is a MIME type with a "charset=..." 
	 *	specification somewhere in the encoding.
	 *	If not, it assumes it is the character set.
	 *	If you want to ensure the use of full MIME types, or to 
	 *	look up character sets by other
	 *	means (registries, etc.), override this method.
	 */
	protected String getNewCharSet(ChangedCharSetException e) 
		{
		// When the key equals the charset, the spec is returned untouched. Otherwise everything up
		// to the first ';' is dropped and the rest is lowercased and scanned for "charset" "="
		// value. For example, "text/html; charset=UTF-8" gives tokens charset, =, utf-8 and
		// returns "utf-8". If no such sequence is found, "iso-8859-1" is returned.
		String spec = e.getCharSetSpec();
		if (e.keyEqualsCharSet()) 
			{
			return spec;
			}
		int index = spec.indexOf(";");
		if (index != -1) 
			{
			spec = spec.substring(index + 1);
			}
		spec = spec.toLowerCase();
		// The delimiters come back as tokens; blanks are skipped below and "=" drives the state.
		StringTokenizer st = new StringTokenizer(spec, " \t=", true);
		boolean foundCharSet = false;
		boolean foundEquals = false;
		while (st.hasMoreTokens()) 
			{
			String token = st.nextToken();
			if (token.equals(" ") || token.equals("\t"))
				{
				continue;
				}
			if (!foundCharSet && !foundEquals &&
					(token.equals("charset"))) 
				{
				foundCharSet = true;
				continue;
				} 
			else if (!foundEquals && (token.equals("="))) 
				{
				foundEquals = true;
				continue;
				} 
			else if (foundEquals && foundCharSet) 
				{
				return token;
				}
			// Any other token resets the search, so "charset" and "=" must appear next to each
			// other, apart from blanks.
			foundCharSet = false;
			foundEquals = false;
			}
		return "iso-8859-1";
		}

	}
