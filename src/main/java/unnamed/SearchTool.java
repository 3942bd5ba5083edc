/*
 * Runs a Find dialog over the document shown in an ArborPanel or one of its slave texts, then
 * shows what it finds. findDialog reads the options from Swing widgets and prepares the search
 * string: it splits attribute pairs, compiles lemmas to a regex, applies orthographic
 * normalization and checks the regex. getFindResults then walks the DOM as TreePaths and calls
 * testNode on each node to fill hitList. displayNextHit either steps through the hits one at a
 * time in the panel's tree or, when the new-frame option applies, gathers them all into a new
 * ContentFrame. magicFind fills the same state from a word and a language without the dialog; it
 * sets findMagic so the query methods answer from fixed values instead of the widgets, and a null
 * hitList means no search is pending.
 */
package unnamed;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.tree.TreePath;

import org.apache.oro.text.MalformedCachePatternException;
import org.apache.oro.text.perl.Perl5Util;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SearchTool {

    /* state variables */

    private ArborPanel panel;
    /**
     * Built anew on each findDialog call; the find chooser's action listener hides it, which ends
     * the modal wait in findDialog.
     */
    private JDialog findDialog;
    /**
     * The text being searched: the panel for combo index 0, otherwise slave index-1; used for its
     * morphology, the results frame title and the update listener.
     */
    private ContentOwner findOwner;
    private QChooser find;
    private JComboBoxPlus findWhere;
    private JRadioButton findElements;
    private JRadioButton findID;
    private JRadioButton findAttr;
    private JRadioButton findText;
    private JPanel findWhat;
    private JPanel findLangPanel;
    private JCheckBox fromRoot;
    private JCheckBox findOrth;
    private JCheckBox findLemma;
    private JCheckBox findRegex;
    private JCheckBox findNewCF;

    private JCheckBox findRecurse;
    private JComboBox findLang;

    /**
     * TreePaths gathered by getFindResults. Null means no pending search, so displayNextHit opens
     * the dialog; after the hits run out it becomes an empty list while hits stays exhausted, so
     * later calls keep reporting no more hits.
     */
    private ArrayList hitList = null;
    private Iterator hits;
    /**
     * Last path shown in step mode, used to skip consecutive hits that reduce to the same
     * container; each new search resets it to null.
     */
    private TreePath lastFoundPath;
    private String findString;        // entered by user
    private String magicLang;         // e.g., "el" -- take from menu directly
    private String findTextLang;      // default language of the searched text
    private String searchAttr;        // attribute and
    private String searchValue;       // value components of search string
    private String regex;             // a full regex to pass along
    private String findTitle;         // for the benefit of magic windows
    private String lemmaSearch;       // lemmas being sought
    private boolean findInitFlag = false;
    /**
     * True while the current results come from magicFind; getType, getLangID, isRegexSearch,
     * isOrthNormal, isLemmatized, isAccentless and isGlobal then ignore the widgets.
     */
    private boolean findMagic = false;
    private WindowManager windowManager;
    private ResourceBundle messages;
    private Perl5Util perlRE;

    // These variables keep track of the most recently specified language for
    // other searches.
    private int savedLangIndex;
    /**
     * Combo indices from the last accepted dialog, restored when it reopens; -1 means nothing has
     * been saved yet.
     */
    private int savedTextIndex;

    // Search types returned by getType()
    static final int SEARCH_ELEMENTS = 0;
    static final int SEARCH_ID       = 1;
    static final int SEARCH_TEXT     = 2;
    static final int SEARCH_ATTR     = 3;

    /* methods */

    public SearchTool (ArborPanel panel) {
	// Only collaborators are stored here; the widgets are built by initFindWidgets on the first
	// findDialog call.
	this.panel = panel;
	messages = TextManager.getMessages();
	windowManager = TextManager.getWindowManager();
	perlRE = panel.getPerlRE();
	savedLangIndex = -1;
        savedTextIndex = -1;
    }

    /**
     * Builds the dialog widgets and wires their listeners; findDialog calls it only while
     * findInitFlag is false. findWhere gets no model here, because findDialog fills it on every
     * call from the current slave list.
     */
    private void initFindWidgets () {
        // The chooser's maximum and preferred sizes are fixed at 350x30 so the option pane lays it
        // out at that width.
        find = new QChooser(10, false) {
          public Dimension getMaximumSize () {
              return new Dimension(350,30);
          }
          public Dimension getPreferredSize () {
              return new Dimension(350,30);
          }
        };
	find.setFont(ArborPanel.defaultFont);
	// Makes the four search types exclusive, with Elements selected at the start.
	ButtonGroup findGroup = new ButtonGroup();
        findWhat = new JPanel();
        findWhat.add(new JLabel(messages.getString("SearchPrompt")));
        findWhat.add(findElements = new JRadioButton
                     (messages.getString("Elements"), true));
        findWhat.add(findID = new JRadioButton(messages.getString("ID")));
        findWhat.add(findAttr = new JRadioButton
                     (messages.getString("Attribute")));
        findWhat.add(findText = new JRadioButton(messages.getString("Text")));
	findGroup.add(findElements);
	findGroup.add(findID);
	findGroup.add(findAttr);
	findGroup.add(findText);
	fromRoot = new JCheckBox(messages.getString("SearchRootOption"));
	findRecurse = new JCheckBox(messages.getString("SearchRecurseOption"));
	findOrth = new JCheckBox(messages.getString("SearchOrthOption"));
	findLemma = new JCheckBox(messages.getString("SearchLemmaOption"));
	findRegex = new JCheckBox(messages.getString("SearchRegexOption"));
	findNewCF = new JCheckBox(messages.getString("SearchFrameOption"));
        findLang = new JComboBox(LanguageManager.getLanguageNames());
        findLangPanel = new JPanel();
        findLangPanel.add(new JLabel(messages.getString("Language")));
        findLangPanel.add(findLang);
        // Preselects the language of the document root, with the panel's language passed as the
        // fallback; an index of -1 leaves the combo at its default.
        Document doc = panel.getDocument();
        DocSpec spec = DocSpecManager.getDocSpec(doc);
        String lang = spec.getNodeLang
            (doc.getDocumentElement(), panel.getLanguage());
        int langIndex = LanguageManager.getIndexForID(lang);
        if (langIndex > -1)
            findLang.setSelectedIndex(langIndex);
        findWhere = new JComboBoxPlus();
        // Choosing another target text reruns updateWidgetsForText, which swaps the checkbox state
        // and the language.
        findWhere.addActionListener
            (new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    updateWidgetsForText((JComboBoxPlus)(ae.getSource()));
		}});
	// The text-only options start disabled because Elements is the initial type; the findText
	// listener enables them.
	findOrth.setEnabled(false);
	findLemma.setEnabled(false);
	findRegex.setEnabled(false);
	findLang.setEnabled(false);
	findInitFlag = true;
	// These defaults match the fromRoot listener's checked state: recursion forced on and locked.
	findRecurse.setSelected(true);
	findRecurse.setEnabled(false);
	fromRoot.setSelected(true);
	// An ItemListener fires on both select and deselect, so moving to or away from Text updates
	// the enabled state.
	findText.addItemListener
	    (new ItemListener() {
		public void itemStateChanged (ItemEvent evt) {
                    boolean textSearch = findText.isSelected();
		    findRegex.setEnabled(textSearch ||
                                         findAttr.isSelected());
		    findLemma.setEnabled(textSearch);
		    findOrth.setEnabled(textSearch);
		    findLang.setEnabled(textSearch);
		}});
        // Regex applies to text and attribute searches alike, so both listeners compute the same
        // condition.
        findAttr.addItemListener
            (new ItemListener() {
                public void itemStateChanged (ItemEvent evt) {
                    findRegex.setEnabled(findText.isSelected() ||
                                         findAttr.isSelected());
                }});
	fromRoot.addItemListener
	    (new ItemListener() {
		// Keeps the user's recursion choice while fromRoot forces it on, and restores it when
		// fromRoot is cleared; it starts true to match the initial forced state.
		private boolean memory = true;
		public void itemStateChanged (ItemEvent evt) {
		    if (fromRoot.isSelected()) {
			memory = findRecurse.isSelected();
			findRecurse.setSelected(true);
			findRecurse.setEnabled(false);
		    } else {
			findRecurse.setSelected(memory);
			findRecurse.setEnabled(true);
		    }
		}});
	// Regex and lemma searches exclude each other; clearing findLemma here fires its listener,
	// which acts only on selection.
	findRegex.addItemListener
	    (new ItemListener() {
		public void itemStateChanged (ItemEvent evt) {
		    if (findRegex.isSelected()) {
			findLemma.setSelected(false);
		    }
		}});
	// A lemma search also turns on orthographic normalization, since isOrthNormal then shapes the
	// compiled regex.
	findLemma.addItemListener
	    (new ItemListener() {
		public void itemStateChanged (ItemEvent evt) {
		    if (findLemma.isSelected()) {
			findRegex.setSelected(false);
			findOrth.setSelected(true);
		    }
		}});
	// Hiding the dialog directly leaves the pane's value at its uninitialized marker, which is
	// neither an Integer nor null, so findDialog goes on to search.
	find.addActionListener
	    (new ActionListener() {
		public void actionPerformed(ActionEvent ae) {
		    if (find.isEnergized())
			findDialog.setVisible(false);
		}});
    }

    /**
     * Keeps the new-frame and from-root choices of the main text apart from those of slaves.
     * Leaving index 0 saves the main text's values into the combo. A slave forces new-frame on and
     * locks it, and index 0 restores the saved value. Example: uncheck fromRoot on the main text
     * and pick slave 1; lastIndex is 0, so rootState becomes false and fromRoot stays cleared.
     * Going back from 1 to 0 commits nothing and restores globalState.
     */
    private void updateWidgetsForText (JComboBoxPlus combo) {
        // Utility function for dialog.
        int index = findWhere.getSelectedIndex();
        // The index is -1 when nothing is selected, for instance while the model is being
        // replaced.
        if (index < 0) return;
        // Values are committed only when leaving the main text, so the settings a slave forces
        // never overwrite them.
        if (combo.lastIndex == 0) {
            // commit global values
            combo.globalState = findNewCF.isSelected();
            combo.rootState = fromRoot.isSelected();
        }
        combo.lastIndex = index;
        if (index > 0) {
            // set local values
            findNewCF.setSelected(true);
            findNewCF.setEnabled(false);
        } else {
            findNewCF.setSelected(combo.globalState);
            findNewCF.setEnabled(true);
        }
        fromRoot.setSelected(combo.rootState);
        fromRoot.setEnabled(true);
        ContentOwner selText;
        if (index == 0) {
            selText = panel;
        } else {
            // Combo index i > 0 maps to slave i-1, matching the order in which findDialog builds
            // textNames.
            selText = (ContentOwner)(panel.getSlaves().get(index - 1));
        }
        String selLang = selText.getLanguage();
        Node selRoot = selText.getDocument().getDocumentElement();
        // The DocSpec always comes from the panel's document, even when the selected text is a
        // slave.
        DocSpec spec = DocSpecManager.getDocSpec(panel.getDocument());
        String lang = spec.getNodeLang(selRoot, selLang);
        int langIndex = LanguageManager.getIndexForID(lang);
        if (langIndex > -1)
            findLang.setSelectedIndex(langIndex);
    }

    /**
     * Shows the modal Find dialog; if it is accepted, it compiles the search, fills hitList and
     * shows the first hit. Any early return leaves hitList null, so the next displayNextHit
     * reopens the dialog.
     */
    public void findDialog () {
	if (!findInitFlag) {
	    initFindWidgets();
	}
        // Entry 0 is the main panel, then the slaves in list order; every index-1 lookup below
        // relies on this layout.
        String[] textNames = new String[1 + panel.getSlaves().size()];
        textNames[0] = TextManager.describeDoc(panel);
        for (int i = 0; i < panel.getSlaves().size(); i++ ) {
            textNames[i + 1] =
                TextManager.describeDoc((ContentOwner)panel.getSlaves().get(i));
        }
        findWhere.setModel(new DefaultComboBoxModel(textNames));
        JPanel findWherePanel = new JPanel();
        findWherePanel.add(new JLabel(messages.getString("SearchWhere")));
        findWherePanel.add(findWhere);
	// Resetting lastIndex to 0 before the update makes the current checkbox state be committed as
	// the main text's values.
	findWhere.lastIndex = 0;
        updateWidgetsForText(findWhere);
	// setSelectedIndex throws IllegalArgumentException for an index past the end of the model, as
	// when there are now fewer slaves; the exception is caught and the current selection kept.
	try {
	    if (savedTextIndex > -1)
                findWhere.setSelectedIndex(savedTextIndex);
	    if (savedLangIndex > -1)
		findLang.setSelectedIndex(savedLangIndex);
	}
	catch (Exception e) { }
	// Clears the duplicate check so the first hit of this search is never skipped against a path
	// from an earlier one.
	lastFoundPath = null;

        // The caret listeners stay registered only while the modal dialog is up and are removed as
        // soon as it closes.
        KeyboardHandler.registerCaretListeners(find.getTextComponent());
        Object[] widgets = {
            findWherePanel, findWhat, findRecurse, fromRoot, findOrth,
	    findLemma, findRegex, findNewCF, findLangPanel, find };
        JOptionPane pane = new JOptionPane
            (widgets, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
             null, null);
        findDialog = pane.createDialog(panel, "Find");
        find.requestFocus();
        // The dialog from JOptionPane is modal, so this call blocks until the dialog is hidden or
        // closed.
        findDialog.setVisible(true);
        findDialog.dispose();
        KeyboardHandler.unregisterCaretListeners(find.getTextComponent());
        Object retValue = pane.getValue();
        // Button presses leave an Integer; closing the window leaves null. Either way, cancel or
        // close aborts with hitList unchanged.
        if (retValue instanceof Integer) {
            int ret = ((Integer)pane.getValue()).intValue();
            if (ret == JOptionPane.CANCEL_OPTION ||
                ret==JOptionPane.CLOSED_OPTION) return;
        } else {
            if (retValue == null) return;
        }
	savedTextIndex = findWhere.getSelectedIndex();
	savedLangIndex = findLang.getSelectedIndex();
        // The string goes into the chooser history even if later checks reject it.
        findString = (String)find.getSelectedItem();
	find.addToHistory(findString);
        boolean recursive = findRecurse.isSelected();
	// A fresh list for this search; clearing findMagic returns control of all query methods to the
	// widgets.
	hitList = new ArrayList();
	findMagic = false;

        if (getType() == SearchTool.SEARCH_ATTR) {
            // Compile attribute name and value for later use.
            int pos = findString.indexOf("=");
            // pos < 1 rejects a missing '=' (-1) and an empty name (0), and the last-position
            // check rejects an empty value. Example: "lang=grc" gives pos 4, attribute "lang" and
            // value "grc". Only the first '=' splits, so the value may contain more.
            if (pos < 1 || (pos == findString.length() - 1)) {
                Toolkit.getDefaultToolkit().beep();
                CommonGUI.errorDialogP
                    ("InvalidAttrPair", null, panel);
                hitList = null;
                return;
            }
            searchAttr = findString.substring(0, pos);
            searchValue = findString.substring(pos + 1, findString.length());
        }

        // The index is read once here and reused for the root path and the text owner below.
        int index = findWhere.getSelectedIndex();
        if (index == 0) {
            findOwner = panel;
        } else {
            findOwner = (ContentOwner)(panel.getSlaves().get(index - 1));
        }

	// An empty string, or one with two consecutive spaces, skips compiling and searching; hitList
	// stays empty, so the NoHitsError dialog follows.
	if (findString.indexOf("  ") > -1 ||
	    findString.equals("")) {}  /* no-op */
	else {
	    // The user's words are kept in lemmaSearch for the results title, while findString becomes
	    // the regex compiled against the owner's morphology.
	    if (getType() == SearchTool.SEARCH_TEXT && isLemmatized()) {
		lemmaSearch = findString;
		findString = LemmatizedSearchCompiler.getRegex
		    (findString, getLanguage(),
		     findOwner.getContent().getMorphology());
                if (findString == null) {
                    // the lemmatized search could not be compiled
                    hitList = null;
                    return;
                }
                if (isOrthNormal()) {
                    System.out.println("regex = " + findString);
                }
	    }
	    // The search string is normalized with the same rules testNode applies to the node text,
	    // so both sides are compared in the same form.
	    if (isOrthNormal() && getType() == SearchTool.SEARCH_TEXT) {
		// User has requested orthographic normalization.
                String lang = getLangID();
                // isAccentless holds only for "el" with normalization on, selecting the atonic
                // rule set that testNode also uses.
                if (isAccentless()) lang += "_atonic";
		OrthographicRules rules = new OrthographicRules(lang);
		// Only runs of literal characters outside brackets, braces and escapes are gathered in
		// buffer and normalized as a unit; all other characters are copied unchanged. Example:
		// "ab[cd]e+" yields normalize("ab") + "[cd]" + normalize("e") + "+".
		if (isRegexSearch()) {
		    // User has requested regex search (directly, or
		    // indirectly through a lemmatized search).  This
		    // section contains a dumbed-down regex parser
		    // that does not support nesting of the kinds of
		    // bracketing tested for below, and that makes no
		    // attempt to overrule invalid regex syntax.
		    int state = 0;
		    final int BASE = 0;
		    final int BRACKET = 1;
		    final int BRACE = 2;
		    final int BACKSLASH = 3;
		    final int BACKSLASH_BRACKET = 4;
		    StringBuffer buffer = new StringBuffer();
		    StringBuffer filtered = new StringBuffer();
		    for (int i=0; i<findString.length(); ++i) {
			char c = findString.charAt(i);
			// These metacharacters are handled before the state switch, so they flush the literal
			// run in every state and are copied unchanged, even inside brackets.
			if (c=='.' || c=='*' || c=='+' || c=='?'
			    || c=='(' || c==')' || c=='^' || c=='$') {
			    // One of the special characters.
			    if (buffer.length() > 0) {
				// Flush the buffer.
				filtered.append(rules.normalize(buffer.toString()));
				buffer = new StringBuffer();
			    }
			    filtered.append(c);
			    // An escaped metacharacter such as "\." ends the escape, returning to the state
			    // that held before the backslash.
			    if (state == BACKSLASH_BRACKET) {
				// Restore the last-known state.
				state = BRACKET;
			    } else if (state == BACKSLASH) {
				// Restore the last-known state.
				state = BASE;
			    }
			    continue;
			}
			switch (state) {
			case BASE:
			    switch (c) {
			    case '\\':
				state = BACKSLASH;  // From BASE
				if (buffer.length() > 0) {
				    // Flush the buffer.
				    filtered.append(rules.normalize(buffer.toString()));
				    buffer = new StringBuffer();
				}
				filtered.append(c);
				break;
			    case '[':
				state = BRACKET;  // From BASE
				if (buffer.length() > 0) {
				    // Flush the buffer.
				    filtered.append(rules.normalize(buffer.toString()));
				    buffer = new StringBuffer();
				}
				filtered.append(c);
				break;
			    case '{':
				state = BRACE;  // From BASE
				if (buffer.length() > 0) {
				    // Flush the buffer.
				    filtered.append(rules.normalize(buffer.toString()));
				    buffer = new StringBuffer();
				}
				filtered.append(c);
				break;
			    case ']':
				if (buffer.length() > 0) {
				    // Flush the buffer.
				    filtered.append(rules.normalize(buffer.toString()));
				    buffer = new StringBuffer();
				}
				filtered.append(c);
				break;
			    default:
				buffer.append(c);
				break;
			    }
			    break;
			case BRACKET:
			    switch (c) {
			    case '\\':
				state = BACKSLASH_BRACKET;  // From BRACKET
				if (buffer.length() > 0) {
				    // Flush the buffer.
				    filtered.append(rules.normalize(buffer.toString()));
				    buffer = new StringBuffer();
				}
				filtered.append(c);
				break;
			    case ']':
				state = BASE;  // From BRACKET
				if (buffer.length() > 0) {
				    // Flush the buffer.
				    filtered.append(rules.normalize(buffer.toString()));
				    buffer = new StringBuffer();
				}
				filtered.append(c);
				break;
			    default:
				if (buffer.length() > 0) {
				    // Flush the buffer.
				    filtered.append(rules.normalize(buffer.toString()));
				    buffer = new StringBuffer();
				}
				filtered.append(c);
				break;
			    }
			    break;
			case BRACE:
			    switch (c) {
			    case '}':
				state = BASE;  // From BRACE
				if (buffer.length() > 0) {
				    // Flush the buffer.
				    filtered.append(rules.normalize(buffer.toString()));
				    buffer = new StringBuffer();
				}
				filtered.append(c);
				break;
			    default:
				if (buffer.length() > 0) {
				    // Flush the buffer.
				    filtered.append(rules.normalize(buffer.toString()));
				    buffer = new StringBuffer();
				}
				filtered.append(c);
				break;
			    }
			    break;
			case BACKSLASH:
			    // Digits after a backslash keep the escape open, so "\12" is copied whole; the
			    // first non-digit ends it and is also copied unnormalized, so "\w" stays intact.
			    if (c >= '0' && c <= '9') {
				// This is the digit from a regex copy expression
				// (1, 2, ...).
				state = BACKSLASH;  // Recursive
				if (buffer.length() > 0) {
				    // Flush the buffer.
				    filtered.append(rules.normalize(buffer.toString()));
				    buffer = new StringBuffer();
				}
				filtered.append(c);
			    } else {
				state = BASE;  // From BACKSLASH
				if (buffer.length() > 0) {
				    // Flush the buffer.
				    filtered.append(rules.normalize(buffer.toString()));
				    buffer = new StringBuffer();
				}
				filtered.append(c);
			    }
			    break;
			case BACKSLASH_BRACKET:
			    // Same escape handling as BACKSLASH, but inside brackets, so the escape returns to
			    // BRACKET rather than BASE.
			    if (c >= '0' && c <= '9') {
				// This is the digit from a regex copy expression
				// (1, 2, ...).
				state = BACKSLASH_BRACKET;  // Recursive
				if (buffer.length() > 0) {
				    // Flush the buffer.
				    filtered.append(rules.normalize(buffer.toString()));
				    buffer = new StringBuffer();
				}
				filtered.append(c);
			    } else {
				state = BRACKET;  // From BACKSLASH_BRACKET
				if (buffer.length() > 0) {
				    // Flush the buffer.
				    filtered.append(rules.normalize(buffer.toString()));
				    buffer = new StringBuffer();
				}
				filtered.append(c);
			    }
			    break;
			default:
			    System.err.println("BAD STATE"+state);
			}
		    }
		    // Normalizes a literal run still pending at the end of the pattern, as in "abc" with
		    // no metacharacters.
		    if (buffer.length() > 0) {
			// Flush the buffer.
			filtered.append(rules.normalize(buffer.toString()));
		    }
		    findString = filtered.toString();
		} else {
		    findString = rules.normalize(findString);
		}
	    }
            // Perl5Util takes the pattern between slashes; attribute searches use only the value
            // part. A trial match against an empty string compiles the pattern, and a malformed
            // one stops the search with an error dialog.
            if (isRegexSearch()) {
		// Load the regex for use.
		regex = "/" +
                    ((getType() == SearchTool.SEARCH_ATTR)?
                    searchValue : findString) + "/";
                // Test the regex expression.
                try {
                    perlRE.match(regex, "");
                }
                catch (MalformedCachePatternException e) {
                    Toolkit.getDefaultToolkit().beep();
                    CommonGUI.errorDialogP
                        (e.getMessage(), panel);
                    hitList = null;
                    return;
                }
                // Log the search.
                String confDir = TextManager.getConfigDir();
                try {
                    if (confDir != null) {
                        File logFile = new File(confDir, "regex-log");
                        FileOutputStream fos =
                            new FileOutputStream(logFile.getAbsolutePath(), true);
                        OutputStreamWriter osw =
                            new OutputStreamWriter(fos, "UTF-8");
                        PrintWriter pw = new PrintWriter(osw);
                        pw.println(findString);
                        pw.close();
                    }
                } catch (IOException e) { }
            }
	    // The wait cursor is reset on every path past this point, including an empty
	    // result.
	    panel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    panel.repaint();
	    // findTextLang is set to the searched text's language; testNode passes it to getNodeLang
	    // as the fallback for nodes without their own language.
	    if (fromRoot.isSelected()) {
		// Search from the root.
                TreePath rootPath;
                // The main text starts from its tree model's root; a slave starts from its
                // document element.
                if (index == 0) {
                    rootPath = new TreePath(panel.getTreeModel().getRoot());
                    findTextLang = panel.getLanguage();
                } else {
                    ContentOwner rootOwner =
                        (ContentOwner)(panel.getSlaves().get(index - 1));
                    rootPath = new TreePath(rootOwner.getDocument()
                                            .getDocumentElement());
                    findTextLang = rootOwner.getLanguage();
                }
		panel.status(messages.getString("Searching"), ArborPanel.INFO);
		getFindResults(rootPath, recursive, false);
	    } else {
		// Search within the current tree selection.
                if (panel.getSelectedPaths() != null) {
                    TreePath[] paths = panel.getSelectedPaths();
                    if (index != 0) {
                        ContentOwner pathsOwner =
                            (ContentOwner)(panel.getSlaves().get(index - 1));
                        Node[] nodes = ((SlaveText)pathsOwner).getNodes();
                        paths = new TreePath[nodes.length];
                        for (int i=0; i < paths.length; ++i) {
                            paths[i] = ArborPanel.makePath(nodes[i]);
                        }
                        findTextLang = pathsOwner.getLanguage();
                    } else {
                        findTextLang = panel.getLanguage();
                    }
                    panel.status(messages.getString("Searching"), ArborPanel.INFO);
                    for (int i=0; i < paths.length; ++i) {
                        getFindResults(paths[i], recursive, false);
                    }
                }
	    }
	}
	panel.setCursor(Cursor.getDefaultCursor());
        // An empty result gives the NoHitsError dialog; a null hitList makes the next
        // displayNextHit reopen the dialog.
        if (hitList.size() == 0) {
            Toolkit.getDefaultToolkit().beep();
            CommonGUI.errorDialogP
                ("NoHitsError", null, panel);
	    hitList = null;
            return;
        }
	// Reports the hit count, then shows the first hit right away.
	hits = hitList.iterator();
        MessageFormat mf = new MessageFormat
            (messages.getString("HitCountMessage"));
        panel.status(mf.format(
            new Object[] { new Integer(hitList.size()) }), ArborPanel.INFO);
	displayNextHit();
    }

    /**
     * Fills the same search state as findDialog, but from a word, a language and a text, and
     * ignores all dialog widgets. matchWord yields a slash-delimited pattern, kept whole in regex.
     * The part between the first and last slash becomes findString, and the raw word is kept in
     * findTitle for the frame title. The search always runs recursively from the owner's document
     * element.
     */
    public void magicFind (String findString, String lang,
			   ContentOwner owner) {
	// Create a list of hits analogous to hitList.
	findTitle = findString;
	Language l = LanguageManager.getLanguageByID(lang);
	this.findString = l.matchWord(findString, true);
	findOwner = owner;
	hitList = new ArrayList();
	findMagic = true;
	magicLang = l.getIdentifier();
	regex = this.findString;
	// Without slashes this is substring(0, -1), which throws; the error is printed and findString
	// keeps the matchWord output.
	try {
	    this.findString = this.findString.substring
		(this.findString.indexOf("/")+1,
		 this.findString.lastIndexOf("/"));
	}
	catch (Exception e) {
	    System.err.println
		("Internal error processing regex: " + findString);
	}
	findTextLang = owner.getLanguage();
	TreePath basePath = new TreePath
	    (owner.getDocument().getDocumentElement());
	// Any exception from the trial match, not only a malformed pattern, aborts the search with
	// hitList null.
	try {
	    perlRE.match(regex, "");
	}
	catch (Exception e) {
	    Toolkit.getDefaultToolkit().beep();
	    System.err.println("Invalid regex: " + regex);
	    hitList = null;
	    return;
	}
	panel.status(messages.getString("Searching"), ArborPanel.INFO);
	getFindResults(basePath, true, false);  /* recurse from the root */

	// Interface.
	hits = hitList.iterator();
	lastFoundPath = null;
	displayNextHit();
    }

    /**
     * A magic search is always a text search; otherwise the selected radio button is checked in
     * the order Elements, ID, Attribute, then Text.
     */
    public int getType () {
	if (findMagic) return SEARCH_TEXT;
        if (findElements.isSelected()) {
            return SEARCH_ELEMENTS;
        } else if (findID.isSelected()) {
            return SEARCH_ID;
        } else if (findAttr.isSelected()) {
            return SEARCH_ATTR;
        } else {
            return SEARCH_TEXT;
        }
    }

    public String getLangID () {
	if (findMagic) {
	    return magicLang;
	}
	return LanguageManager.getLanguageByIndex
	    (findLang.getSelectedIndex()).getIdentifier();
    }

    // Method for comparing languages without regard for regional differences
    public boolean testLangID (String lang) {
	if (lang.equals("")) {
	    // There was no xml:lang attribute on the node; assume
	    // appropriateness.
	    return getLangID().equals(panel.getLanguage());
	}
	if (findMagic) {
	    Language l = LanguageManager.getLanguageByID(magicLang);
	    if (l.getIdentifier().equals(lang)) {
		return true;
	    } else {
		Iterator iterator = l.getAliases().iterator();
		while (iterator.hasNext()) {
		    if (((String)(iterator.next())).equals(lang)) return true;
		}
		return false;
	    }
	}
	Language l = LanguageManager.getLanguageByIndex
	    (findLang.getSelectedIndex());
	if (l.getIdentifier().equals(lang)) {
	    return true;
	} else {
	    Iterator iterator = l.getAliases().iterator();
	    while (iterator.hasNext()) {
		if (((String)(iterator.next())).equals(lang)) return true;
	    }
	    return false;
	}
    }

    public Language getLanguage () {
	return LanguageManager.getLanguageByID(getLangID());
    }

    /**
     * A lemma search counts as a regex search because findDialog replaces its string with a
     * compiled regex.
     */
    public boolean isRegexSearch () {
	if (!findMagic && !findRegex.isSelected() &&
	    !findLemma.isSelected()) return false;
	return true;
    }

    public boolean isOrthNormal () {
	if (!findMagic && !findOrth.isSelected()) return false;
	return true;
    }

    /**
     * Magic searches are never lemmatized, so the results title never uses lemmaSearch for them.
     */
    public boolean isLemmatized () {
	if (findMagic) return false;
	return findLemma.isSelected();
    }

    public boolean isAccentless () {
	if (isOrthNormal() && !findMagic && getLangID().equals("el"))
            return true;
	return false;
    }

    /**
     * Magic results always go to a new frame; otherwise the new-frame checkbox decides.
     */
    public boolean isGlobal () {
	if (!findMagic && !findNewCF.isSelected()) {
	    return false;
	} else {
	    return true;
	}
    }

    /**
     * Depth-first walk that adds each matching node's path to hitList, skipping paths already
     * present. For text searches only container-like nodes are tested. inContainer, set once a
     * container matches, is passed down so the second and third branches skip nodes inside it.
     * Other search types test every node and add base itself. hitList must be non-null before the
     * call.
     */
    private void getFindResults (TreePath base, boolean recursive,
				 boolean inContainer) {
	DocSpec spec = DocSpecManager.getDocSpec(panel.getDocument());
        Node node = (Node)(base.getLastPathComponent());
	// Check this node for matching criteria.
	if (getType() == SEARCH_TEXT) {
	    if ((spec.isContainer(node.getNodeName()) ||
		spec.isSubcontainer(node)) && testNode(node)) {
		TreePath newPath = base.pathByAddingChild(node);
		if (!hitList.contains(newPath)) hitList.add(newPath);
		inContainer = true;
	    } else if (!inContainer && spec.isContainer(node)
		       && testNode(node)) {
		TreePath newPath = base.pathByAddingChild(node);
		if (!hitList.contains(newPath)) hitList.add(newPath);
		inContainer = true;
	    } else if (!inContainer && spec.isPseudoContainer(node)
		       && testNode(node)) {
		TreePath newPath = base.pathByAddingChild(node);
		if (!hitList.contains(newPath)) hitList.add(newPath);
	    }
	} else {
	    if (testNode(node)) {
		if (!hitList.contains(base)) hitList.add(base);
	    }
	}
	// Continue recursively, if appropriate.
	NodeList children = node.getChildNodes();
	// Without recursion only the base node is tested; with it, every child node, text nodes
	// included, is visited.
	if (recursive) {
	    for (int i=0; i<children.getLength(); ++i) {
		Node child = children.item(i);
		TreePath newBase = base.pathByAddingChild(child);
		getFindResults(newBase, recursive, inContainer);
	    }
	}
    }

    /**
     * Decides whether one node matches the current search type, using the values findDialog or
     * magicFind prepared: findString, searchAttr, searchValue, regex and findTextLang.
     */
    private boolean testNode (Node node) {
	// Return boolean value (true if successful).
	DocSpec spec = DocSpecManager.getDocSpec(panel.getDocument());

	if (getType() == SearchTool.SEARCH_ELEMENTS) {
                /* Searching for an element name */
            if (node.getNodeType() == Node.ELEMENT_NODE &&
                node.getNodeName().equals(findString)) {
                return true;
            } else {
                return false;
            }
	} else if (getType() == SearchTool.SEARCH_ID) {
                /* Searching for an ID */
	    if (node.getNodeType() != Node.ELEMENT_NODE) return false;
	    Element elem = (Element)node;
            String id = elem.getAttribute("id");
            // An empty id attribute falls back to xml:id, so either form of identifier can match.
            if (id.equals("")) id = elem.getAttribute("xml:id");
            return id.equals(findString);
	} else if (getType() == SearchTool.SEARCH_ATTR) {
                /* Searching for an Attribute */
            if (isRegexSearch()) {
                // Attribute regex searches match searchValue's pattern against the named attribute
                // of element nodes; non-elements never match.
                if (node.getNodeType() == Node.ELEMENT_NODE &&
                    perlRE.match(regex, ((Element)node)
                                 .getAttribute(searchAttr))) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (node.getNodeType() == Node.ELEMENT_NODE &&
                    ((Element)node).getAttribute(searchAttr)
                    .equals(searchValue)) {
                    return true;
                } else {
                    return false;
                }
            }
        } else { 
	    // Test for language relevance.
	    String lang = spec.getNodeLang
		(node, findTextLang);
	    if (!testLangID(lang)) return false;

	    // Find the text of the node in question.
	    Language l = LanguageManager.getLanguageByID(lang);
	    // The node's text is gathered and passed through the language filter; with normalization
	    // on, it also goes through the same rules used on the search string.
	    Amalgamation amalg = new Amalgamation(node, spec, lang, false);
	    if (amalg.length() == 0) return false;
	    String filtered = l.filter(amalg.toString());
	    if (isOrthNormal()) {
                if (isAccentless()) lang += "_atonic";
                OrthographicRules rules = new OrthographicRules(lang);
		filtered = rules.normalize(filtered);
	    }
	    // Regex searches match the pattern; all others look for findString as a plain substring.
	    if (isRegexSearch()) return perlRE.match(regex, filtered);
            if (filtered.indexOf(findString) > -1) {
                return true;
            } else {
                return false;
	    }
	}
    }

    /**
     * Shows results. With no pending search it opens the dialog; when the new-frame option applies
     * it puts every hit into one frame; otherwise it selects the next hit in the tree.
     */
    public void displayNextHit () {
        DocSpec spec = DocSpecManager.getDocSpec(panel.getDocument());
	// A null hitList means there is no pending search, as on first use or after a results frame
	// was shown, so the dialog opens instead; it shows the first hit itself.
	if (hitList == null) {
	    findDialog();
	    return;
	}
	// Exhausted hits keep hitList non-null, so the dialog does not reopen until a new search
	// starts.
	if (!hits.hasNext()) {
            Toolkit.getDefaultToolkit().beep();
            CommonGUI.errorDialogP
                ("NoMoreHitsError", null, panel);
	    hitList = new ArrayList();
	    return;
	}
	// Each hit is cut back to its outermost container and repeats are dropped. Only consecutive
	// repeats are caught, since each path is compared with the previous one only.
	if (isGlobal()) {
	    // Separate hitList into containing elements.
	    List separateHits = new ArrayList();
	    TreePath lastHit = null;
	    for (int i = 0; i < hitList.size(); ++i) {
		TreePath path = (TreePath)(hitList.get(i));
                Node n = (Node)(path.getLastPathComponent());
		Object[] pathArray = path.getPath();
		// The scan runs from the root down, so the first container found is the outermost one on
		// the path.
		for (int j = 0; j < pathArray.length; ++j) {
		    n = (Node)(pathArray[j]);
		    if (spec.isContainer(n)) {
			// Chop off the elements that follow.
			Object[] newPathArray = new Object[j + 1];
			System.arraycopy(pathArray, 0, newPathArray, 0, j + 1);
			path = new TreePath(newPathArray);
			break;
		    }
		}
		if (path.equals(lastHit)) {
		    // It's a duplicate and should be skipped.
		    lastHit = path;
		} else {
		    separateHits.add(path);
		    lastHit = path;
		}
	    }
	    // Above 100 distinct containers the user is asked to confirm; the warning shows the raw
	    // hitList count, and declining leaves the results pending.
	    if (separateHits.size() > 100) {
		// Offer to bail out.
                MessageFormat mf = new MessageFormat
                    (messages.getString("ManyHitsWarning"));
                String message =
                    mf.format(new Object[] { new Integer(hitList.size()) });
		int res = JOptionPane.showConfirmDialog
		    (null, message,
                     messages.getString("Warning"), JOptionPane.YES_NO_OPTION);
		if (res != JOptionPane.YES_OPTION) return;
	    }
	    // Display in a new window.
            MessageFormat mf = new MessageFormat
                (messages.getString("OccurrencesFrameTitle"));
	    // Element searches show the name in angle brackets; other searches show the user's string
	    // in quotes, using the original words for lemma searches.
	    String describeFind =
                (getType() == SearchTool.SEARCH_ELEMENTS ?
                 "<" + findString + ">" :
                 "\"" + (isLemmatized()? lemmaSearch : findString) + "\"");
	    ContentFrame cf;
            String title = "<untitled>";
	    if (findMagic) {
                // The frame title is formatted from the search description, the text's description
                // and the number of distinct containers.
                Object[] args = { findTitle, TextManager.describeDoc(findOwner),
                                  new Integer(separateHits.size()) };
                title = mf.format(args);
		cf = new ContentFrame(windowManager, title, findOwner, true);
		cf.getContent().setFontSize(findOwner.getContent().getFontSize());
	    } else {
                int index = findWhere.getSelectedIndex();
                if (index == 0) {
                    Object[] args = { describeFind, TextManager.describeDoc(panel),
                                      new Integer(separateHits.size()) };
                    title = mf.format(args);
                    cf = new ContentFrame(windowManager, title, panel, true);
                    cf.getContent().setFontSize(panel.getContent().getFontSize());
                } else {
                    ContentOwner cfOwner =
                        (ContentOwner)(panel.getSlaves().get(index - 1));
                    Object[] args = { describeFind, TextManager.describeDoc(cfOwner),
                                      new Integer(separateHits.size()) };
                    title = mf.format(args);
                    cf = new ContentFrame(windowManager, title, cfOwner, false);
                    cf.getContent().setFontSize(cfOwner.getContent().getFontSize());
                }
	    }
	    ContentRenderPane cfContent = cf.getContent();
            // Display defaults for the results window.
	    cfContent.setBlankLineMode(true);
	    if (getType() == SearchTool.SEARCH_TEXT) {
		cfContent.setResultsMode(true);
	    }
	    panel.setDisplayingHit(true);
	    // Owners with multiple views tell the results frame about content updates.
	    if (findOwner instanceof MultipleViews) {
		((MultipleViews)findOwner).addContentUpdateListener(cf);
	    }
	    TreePath[] hitPaths = (TreePath[])
		(separateHits.toArray(new TreePath[separateHits.size()]));
	    panel.renderContent(cfContent, hitPaths, null);
	    // Clearing both makes the next call open a new dialog, since the results now live in their
	    // own frame.
	    hits = null;
	    hitList = null;
	} else {
	    // Step mode shows one hit per call, cut back to its outermost container the same way as in
	    // the global branch.
	    TreePath path = (TreePath)(hits.next());
            Node n = (Node)(path.getLastPathComponent());
	    // Chop the path at its highest containing element.
	    Object[] pathArray = path.getPath();
	    for (int i = 0; i < pathArray.length; ++i) {
		n = (Node)(pathArray[i]);
		if (spec.isContainer(n)) {
		    // Chop off the elements that follow.
		    Object[] newPathArray = new Object[i + 1];
		    System.arraycopy(pathArray, 0, newPathArray, 0, i + 1);
		    path = new TreePath(newPathArray);
		    break;
		}
	    }
	    // Display the path.
	    if (path.equals(lastFoundPath)) {
		// Skip this duplication and move on.
		displayNextHit();
	    } else {
		panel.setDisplayingHit(true);
		panel.getTree().scrollPathToVisible(path);
		// If the path is already the sole selected lead path, selecting it again would change
		// nothing, so the content is rendered directly instead.
		if (!path.equals(panel.getLeadPath()) ||
                    panel.getSelectedPaths().length != 1) {
		    panel.getTree().setSelectionPath(path);
		} else {
		    panel.renderContent(panel.getContent());
		}
		lastFoundPath = path;
	    }
	}
    }

    public String getFindString() {
        return findString;
    }

    /**
     * A combo box that also holds updateWidgetsForText's memory: the previously selected index and
     * the main text's saved new-frame and from-root choices.
     */
    public static class JComboBoxPlus extends JComboBox {
        public int lastIndex = 0;
        // global values
        public boolean globalState = false;
        public boolean rootState = false;
    }

}
