/*
 * Keeps a static pool of loaded term lists (TermTool objects), each under a unique display name,
 * and builds the Swing menus that act on them. Lists enter through the load methods and addToPool,
 * and leave through closeTerms. After every add, rename or close, rebuildMenus refills each
 * tracked menu, so the index at the end of each item's action command matches the list's position
 * in names. A second shared structure, instanceMap together with ownerMap, records where each term
 * node occurs in each text by locator and which list recorded it. addInstanceForNode fills these
 * maps, and the close, prune, remove and rebuild methods trim or replace them before highlights
 * are repainted.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TermManager
{
    /**
     * Display names in pool order. A list's position here is the index carried in menu item
     * commands and taken by get(int).
     */
    private static List		        names = new LinkedList();
    /**
     * Every menu built by the getXxxMenu methods, kept so rebuildMenus can refill or replace it;
     * freeMenuResources drops entries from it.
     */
    private static List 	      menus = new LinkedList();

    /**
     * maps a name to a TermTool
     */
    private static Map                tools = new HashMap();

    /**
     * maps a menu to its action listener, if any
     */
    private static Map                actions = new HashMap();

    /**
     * maps a menu to its position in its parent menu, if any
     */
    private static Map                parents = new HashMap();

    /**
     * maps a locator to a hash map mapping a node to a list of 
     * DOM nodes that represent instances of the node in the named text
     */
    private static Map                instanceMap = new HashMap();

    /**
     * maps a DOM term tool instance to the TermTool that put it in
     * instanceMap
     */
    private static Map                ownerMap = new HashMap();

    /**
     * Last color ID handed out by nextColor. It starts at 0, so the first list gets ID 1.
     */
    private static int                colorIndex = 0;

    /**
     * Platform menu shortcut modifier, combined with the digit keys for the accelerators on plain
     * term menus.
     */
    static final int  shortcutMask
	= Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

    /**
     * Menu kinds that rebuildMenus picks from each menu's action command. DEFAULT covers the plain
     * term menus made by getTermMenu.
     */
    static final int DEFAULT= 0;
    static final int SAVE   = 1;
    static final int SAVE_AS= 2;
    static final int CLOSE  = 3;
    static final int SEED   = 4;
    static final int VIEW   = 5;
    /**
     * Number of term colors. Color IDs run from 1 to this value and index colors as ID minus 1.
     */
    static final int DEFINED_COLORS=  10;

    /**
     * Refilled by getColors before each menu build, so changed color settings show on the next
     * rebuild.
     */
    private static Color[] colors = new Color[DEFINED_COLORS];

  /**
   * Asks the user for an XML term list URL, parses it into a new TermTool with the next color,
   * hashes its instances and adds it to the pool. A null URL means the dialog was dismissed and
   * nothing is kept; a failed parse disposes the tool and shows an error.
   */
  public static void loadTerms (final ArborPanel panel)
    {
	ResourceBundle messages = TextManager.getMessages();
	URL url = CommonGUI.getURL (messages.getString ("LoadTermTitle"), "xml",
				    messages.getString ("XMLTermlists"),
                                    null, null, true, panel);

	if (url == null)
	    return;

	TermTool terms = new TermTool (nextColor());
	terms.setTermURL (url);
	terms.parseTermList (panel.getArborAgent());

	// A null document is how a failed parseTermList shows here. The tool is disposed so it never
	// reaches the pool or the menus.
	if (terms.getDocument() == null)
	{
	    terms.dispose ();
	    CommonGUI.errorDialog ("FailedReadTerms", null);
	    return;
	}
	    
        // Instances are recorded before the list becomes visible in the menus.
        terms.hashInstances (panel);

	addToPool (terms);
    }

    /**
     * Same steps as the dialog version, but with a caller-supplied URL. The dirty flag is applied
     * after hashing, just before the list joins the pool.
     */
    public static void loadTerms (final ArborPanel panel, 
                                   URL url, boolean dirty)
    {
	TermTool terms = new TermTool (nextColor());
	terms.setTermURL (url);
	terms.parseTermList (panel.getArborAgent());

	if (terms.getDocument() == null)
	{
	    terms.dispose ();
	    CommonGUI.errorDialog ("FailedReadTerms", null);
	    return;
	}
	    
        terms.hashInstances (panel);
        terms.setDirty (dirty);

	addToPool (terms);
    }

    /**
     * Starts a new list from a fixed skeleton term list URL. A malformed URL returns silently
     * without creating a tool.
     */
    public static void newTerms (final ArborPanel panel)
    {
        URL url = null;

        try
        {
            url = new URL ("http://arboreal/arboreal:skeletons/newtermlist.xml");
        }
        catch (MalformedURLException ex)
        {
            return;
        }

	TermTool terms = new TermTool (nextColor());
	terms.setTermURL (url);
	terms.parseTermList (panel.getArborAgent());
        terms.hashInstances (panel);

	addToPool (terms);
    }

    /**
     * Shows a dialog with the text chooser above the new tool's own chooser panel. On OK with a
     * text selected, the tool takes that text's locator, sets its term type mask, parses and joins
     * the pool. Cancel, a closed dialog or no selection (index -1) disposes the tool.
     */
    public static void loadTermsFromServer (final ArborPanel panel)
    {
	ResourceBundle messages = TextManager.getMessages();

	TermTool terms = new TermTool (nextColor());
	JPanel termMasterPanel = new JPanel ();
	JPanel termLoaderPanel = new JPanel ();
	JComboBox textChooser = TextManager.getTextChooser ();

	termMasterPanel.setLayout (new BorderLayout ());
	termMasterPanel.add (textChooser, BorderLayout.NORTH);
	termMasterPanel.add (termLoaderPanel, BorderLayout.CENTER);
	termLoaderPanel.add (terms.getChooserPanel(), BorderLayout.CENTER);

	Object [] widgets = { termMasterPanel };
	String title = messages.getString ("LoadTermTitle");
	// The dialog has no parent window and uses plain OK/Cancel buttons.
	int res = JOptionPane.showOptionDialog 
	    (null, widgets, title, JOptionPane.OK_CANCEL_OPTION, 
	     JOptionPane.PLAIN_MESSAGE, null, null, null);

	if (res != JOptionPane.OK_OPTION || textChooser.getSelectedIndex() == -1)
	{
	    terms.dispose ();
	    return;
	}

	int selected = textChooser.getSelectedIndex();
	terms.setLocator (TextManager.get(selected).getLocator());
	terms.setTermTypeMask();
	terms.parseTermList (panel.getArborAgent());

	if (terms.getDocument() == null)
	{
	    terms.dispose ();
	    return;
	}
	    
        terms.hashInstances (panel);

	addToPool (terms);
    }

    /**
     * Registers the tool under the first free name among describe(), then describe() + " <2>", "
     * <3>" and so on. For example, after "A" and "A <2>" are taken, a third list described as "A"
     * becomes "A <3>". The new name is appended, so the list takes the last index, and then every
     * menu is refreshed.
     */
    private static void addToPool (TermTool tool)
    {
	String name = tool.describe();
	int i = 1;
	while (tools.get (name) != null)
            name = tool.describe() + " <" + (++i) + ">";

	names.add (name);
	tools.put (name, tool);
	rebuildMenus();
    }

    /**
     * Gives a pooled tool a new unique name from its current description, for example after Save
     * As. The list keeps its index in names, so existing menu commands still point to it. A tool
     * that is not in the pool is ignored.
     */
    private static void renameInPool (TermTool tool)
    {
	String name;
	int n = -1;

	for (int i = 0; i < names.size(); i++)
	{
	    if (tools.get(names.get(i)) == tool)
	    {
		n = i;
		break;
	    }
	}

        if (n == -1)
            return;

	name = tool.describe();
	int i = 1;
	// A name already held by this same tool is accepted, so an unchanged description keeps the
	// same name.
	while (tools.get (name) != null && tools.get (name) != tool)
            name = tool.describe() + " <" + (++i) + ">";

	// The old name is removed from tools only after the new one is chosen, so the uniqueness
	// search still sees the tool under its old name, which it may keep.
	tools.remove(names.get(n));
	names.set(n, name);
	tools.put(name, tool);
	rebuildMenus();
    }

    /**
     * Cycles color IDs from 1 to DEFINED_COLORS. With 10 colors, the 10th call returns 10 and the
     * 11th wraps to 1, so lists can share a color.
     */
    private static int nextColor()
    {
	if (++colorIndex > DEFINED_COLORS)
	    colorIndex = 1;

	return colorIndex;
    }

    /**
     * Reads settings colors.term1 through colors.term10 into slots 0 to 9.
     */
    private static void getColors ()
    {
	for (int i = 0; i < DEFINED_COLORS; i++)
	    colors[i]= ContentRenderPane.getColor ("colors.term" + (i + 1));
    }

    /**
     * Same lookup as getOwnerForInstance: the list that recorded the given instance node, or null.
     */
    public static TermTool getTermTool (Node instance)
    {
	return (TermTool) ownerMap.get(instance);
    }

    /**
     * Collects the names of pooled lists that have a term URL, in pool order, leaving out the
     * given tool. Passing null leaves none out, because every stored tool is non-null.
     */
    public static Vector getNamesForTermToolsExcept (TermTool omit)
    {
        Vector retval = new Vector ();

        for (int i = 0; i < names.size(); i++)
        {
            if (get(i).getTermURL() != null)
            {
                String name = (String) names.get(i);

                if (tools.get (name) != omit)
                    retval.addElement (name);
            }
        }

        return retval;
    }

    /**
     * For every open text, fires the locator-based content update on ArborPanels. Highlights are
     * cleared and repainted only in texts whose own locator equals the given one.
     */
    public static void updateContentForLocator (final String locator)
    {
        for (int i = 0; i < TextManager.textCount(); i++)
        {
            ContentOwner text = TextManager.get(i);

            if (text instanceof ArborPanel)
               ((ArborPanel) text).fireContentUpdateEventIfLocatorPresent (locator);

	    if (text.getLocator().equals (locator))
	    {
		text.getContent().zapAllHighlights();
		text.getContent().paintHighlights (false);
	    }
        }
    }

    /**
     * Fires NEW_HIGHLIGHTS on every ArborPanel. Highlights are repainted only for texts that have
     * an instanceMap entry and loaded content.
     */
    public static void updateContentIfNeeded ()
    {
        for (int i = 0; i < TextManager.textCount(); i++)
        {
            ContentOwner text = TextManager.get(i);

            if (text instanceof ArborPanel)
               ((ArborPanel) text).fireContentUpdateEvent (ContentUpdateEvent.NEW_HIGHLIGHTS);

	    Object textInstances = instanceMap.get (text.getLocator());

	    if ( textInstances != null &&
                 text.getContent() != null )
	    {
		text.getContent().zapAllHighlights();
		text.getContent().paintHighlights (false);
	    }
        }
    }

    /**
     * Repaints highlights in every open text first and then fires NEW_HIGHLIGHTS on ArborPanels.
     * Unlike updateContentIfNeeded, it does not filter texts by instanceMap.
     */
    public static void updateContentAlways ()
    {
        for (int i = 0; i < TextManager.textCount(); i++)
        {
            ContentOwner text = TextManager.get(i);
	    text.getContent().zapAllHighlights();
	    text.getContent().paintHighlights (false);

            if (text instanceof ArborPanel)
               ((ArborPanel) text).fireContentUpdateEvent (ContentUpdateEvent.NEW_HIGHLIGHTS);
        }
    }

    /**
     * Refreshes every tracked menu from the current pool. Menus of the five named kinds are
     * replaced by a new JMenu swapped into their recorded parent slot; plain term menus are
     * emptied and refilled in place. The listener and parent position are taken out of the maps
     * and put back under whichever menu object now stands in the list, because both maps are keyed
     * by menu identity.
     */
    public static void rebuildMenus ()
    {
	getColors ();

	for (int i = 0; i < menus.size(); i++)
	{
	    JMenu menu = (JMenu) menus.get(i);

	    MenuPosition mp = (MenuPosition) parents.get(menu);

	    ActionListener listener = (ActionListener) actions.get(menu);

	    actions.remove (menu);
	    parents.remove (menu);

	    // which kind of menu is it?

	    String command = menu.getActionCommand();
	    int menuType;

	    if (command.equals ("T_save_terms_as"))
		menuType= SAVE_AS;
	    else if (command.equals ("T_save_terms"))
		menuType= SAVE;
	    else if (command.equals ("T_close_terms"))
		menuType= CLOSE;
	    else if (command.equals ("T_seed_terms"))
		menuType= SEED;
	    else if (command.equals ("T_view_terms"))
		menuType= VIEW;
	    else
		menuType= DEFAULT;

	    // Typed menus get a fresh JMenu with the same text and command. The old one has already
	    // been removed from both maps, and menus.set below replaces it in the list.
	    if (menuType != DEFAULT)
	    {
		menu = new JMenu (menu.getText());
		menu.setActionCommand (command);
	    }
	    else
		menu.removeAll ();

	    // Item j stands for names[j], so the index in each command maps back to the list through
	    // get(int).
	    for (int j = 0; j < names.size(); j++)
	    {
		String name = (String) names.get(j);
		JMenuItem item = new JMenuItem (name);
		TermTool tool = (TermTool) tools.get(name);
		// Color IDs start at 1, hence the minus one.
		item.setForeground (colors[tool.getColorID() - 1]);

		switch (menuType)
		{
		case DEFAULT:
		    // Only the first nine lists get accelerators, the shortcut key plus 1 to 9, since VK_1
		    // + 8 is VK_9.
		    if (j < 9)
			item.setAccelerator (KeyStroke.getKeyStroke 
			    (KeyEvent.VK_1 + j, shortcutMask));
		    // A plain term menu carries its items' command prefix as its own command.
		    item.setActionCommand (command + j);
		    break;

		case SAVE:
		    // Lists without a term URL get no Save item, but j is not renumbered. If the list at
		    // index 1 is skipped, "Save!2" still names the list at index 2.
		    if (get(j).getTermURL() == null)
			continue;

		    item.setActionCommand ("Save!" + j);
		    break;

		case SAVE_AS:
		    item.setActionCommand ("SaveAs!" + j);
		    break;

		case CLOSE:
		    item.setActionCommand ("Close!" + j);
		    break;

		case SEED:
		    // Same skip as for Save, for lists without a term URL, keeping the original indices.
		    if (get(j).getTermURL() == null)
			continue;

		    item.setActionCommand ("Seed!" + j);
		    break;

		case VIEW:
		    item.setActionCommand ("View!" + j);
		    break;
		}
	
		item.addActionListener (listener);
		menu.add (item);
	    }

	    // A menu left with no items is disabled, for example a Save menu when no list has a URL.
	    menu.setEnabled (menu.getMenuComponentCount() > 0);

	    actions.put (menu, listener);
	    menus.set (i, menu);

	    // A typed menu's replacement takes the old menu's index in its parent. Plain menus have no
	    // parent entry and were refilled in place.
	    if (mp != null)
	    {
		mp.parent.remove (mp.pos);
		mp.parent.add (menu, mp.pos);
		parents.put (menu, mp);
	    }
	}
    }

    /**
     * Builds a plain term menu whose items send cmdPrefix followed by the list index; the menu
     * keeps cmdPrefix as its action command for rebuildMenus, which refills it in place since it
     * has no parent entry.
     */
    public static JMenu getTermMenu (ActionListener listener, 
		  String menuName, String cmdPrefix)
    {
        getColors ();

	ResourceBundle messages = TextManager.getMessages();
	JMenu menu = new JMenu (messages.getString (menuName));
	menu.setActionCommand (cmdPrefix);

	for (int i = 0; i < names.size(); i++)
	{
	    String name = (String) names.get(i);
	    JMenuItem item = new JMenuItem (name);
	    TermTool tool = (TermTool) tools.get(name);
	    item.setForeground (colors[tool.getColorID() - 1]);

            if (i < 9)
	        item.setAccelerator (KeyStroke.getKeyStroke 
                            (KeyEvent.VK_1 + i, shortcutMask));

	    item.setActionCommand (cmdPrefix + i);
	    item.addActionListener (listener);
	    menu.add (item);
	} 

	// Tracked without a parent entry, so rebuildMenus refills this same menu object instead of
	// replacing it.
	menu.setEnabled (names.size() > 0);
	menus.add (menu);
	actions.put (menu, listener);

	return menu;
    }

    /**
     * Builds the Save As menu and records its parent and position, so rebuildMenus can swap a
     * replacement into that slot.
     */
    public static JMenu getSaveAsMenu (JMenu parent, int pos)
    {
        getColors ();

	ResourceBundle messages = TextManager.getMessages();

	//-------------------------------------------------------------
	ActionListener saveAsListener = new ActionListener ()
	{
	    public void actionPerformed (ActionEvent ae)
	    {
		// The list index follows the '!'. For "SaveAs!3", p is 6 and n is 3.
		String command = ae.getActionCommand();
		int p = command.indexOf("!");
		int n = Integer.parseInt (command.substring (p + 1, command.length()));
		TermTool terms= get(n);
		JFileChooser chooser = CommonGUI.getFileChooser ();
		int res = chooser.showSaveDialog (null);
		
		// Only an explicit cancel returns here; other results go on to getSelectedFile.
		if (res == JFileChooser.CANCEL_OPTION)
		    return;
		
		CommonGUI.storeCWD (chooser.getCurrentDirectory());
		
		File chosenFile = chooser.getSelectedFile ();
		
		if (chosenFile.exists())
		    if (!CommonGUI.confirmOverwrite (null))
			return;
		
		terms.serialize (chosenFile);
		// The pool name is recomputed before the tool's own rename. The list keeps its index, and
		// the menus are rebuilt.
		TermManager.renameInPool (terms);
		terms.rename ();
	    }
	};
	//-------------------------------------------------------------

	JMenu menu = new JMenu (messages.getString("T_save_terms_as"));
	menu.setActionCommand ("T_save_terms_as");

	for (int i = 0; i < names.size(); i++)
	{
	    String name = (String) names.get(i);
	    JMenuItem item = new JMenuItem (name);
	    TermTool tool = (TermTool) tools.get(name);
	    item.setForeground (colors[tool.getColorID() - 1]);
	    item.setActionCommand ("SaveAs!" + i);
	    item.addActionListener (saveAsListener);
	    menu.add (item);
	} 

	menu.setEnabled (names.size() > 0);
	menus.add (menu);
	actions.put (menu, saveAsListener);
	parents.put (menu, new MenuPosition (parent, pos));

	return menu;
    }

    /**
     * Save menu: same tracking as Save As, but lists without a term URL are left out, and the menu
     * is disabled when that leaves it empty.
     */
    public static JMenu getSaveMenu (JMenu parent, int pos)
    {
        getColors ();

	ResourceBundle messages = TextManager.getMessages();

	//-------------------------------------------------------------
	ActionListener saveListener = new ActionListener ()
	{
	    public void actionPerformed (ActionEvent ae)
	    {
		String command = ae.getActionCommand();
		int p = command.indexOf("!");
		int n = Integer.parseInt (command.substring (p + 1, command.length()));
		TermTool terms= get(n);
                // saveTerms writes to the list's save file or, when it has none, offers Save As.
                saveTerms (terms, messages);
	    }
	};
	//-------------------------------------------------------------

	JMenu menu = new JMenu (messages.getString("T_save_terms"));
	menu.setActionCommand ("T_save_terms");

	for (int i = 0; i < names.size(); i++)
	{
	    if (get(i).getTermURL() == null)
		continue;

	    String name = (String) names.get(i);
	    JMenuItem item = new JMenuItem (name);
	    TermTool tool = (TermTool) tools.get(name);
	    item.setForeground (colors[tool.getColorID() - 1]);

	    item.setActionCommand ("Save!" + i);
	    item.addActionListener (saveListener);
	    menu.add (item);
	} 

	menu.setEnabled (menu.getMenuComponentCount() > 0);
	menus.add (menu);
	actions.put (menu, saveListener);
	parents.put (menu, new MenuPosition (parent, pos));

	return menu;
    }

    /**
     * Close menu: every list gets an item, and the listener hands the parsed index to closeTerms.
     */
    public static JMenu getCloseMenu (JMenu parent, int pos)
    {
        getColors ();

	ResourceBundle messages = TextManager.getMessages();

	//-------------------------------------------------------------
	ActionListener closeListener = new ActionListener ()
	{
	    public void actionPerformed (ActionEvent ae)
	    {
		String command = ae.getActionCommand();
		int p = command.indexOf("!");
		int n = Integer.parseInt (command.substring (p + 1, command.length()));
		closeTerms (n, messages);
	    }
	};
	//-------------------------------------------------------------

	JMenu menu = new JMenu (messages.getString("T_close_terms"));
	menu.setActionCommand ("T_close_terms");

	for (int i = 0; i < names.size(); i++)
	{
	    String name = (String) names.get(i);
	    JMenuItem item = new JMenuItem (name);
	    TermTool tool = (TermTool) tools.get(name);
	    item.setForeground (colors[tool.getColorID() - 1]);

	    item.setActionCommand ("Close!" + i);
	    item.addActionListener (closeListener);
	    menu.add (item);
	} 

	menu.setEnabled (names.size() > 0);
	menus.add (menu);
	actions.put (menu, closeListener);
	parents.put (menu, new MenuPosition (parent, pos));

	return menu;
    }

    /**
     * Seed menu: only lists with a term URL appear. The listener asks for another XML term list
     * URL and passes it as a string to the chosen list's seedTermList, or does nothing if the
     * dialog returns null.
     */
    public static JMenu getSeedMenu (JMenu parent, int pos)
    {
        getColors ();

	ResourceBundle messages = TextManager.getMessages();

	//-------------------------------------------------------------
	ActionListener seedListener = new ActionListener ()
	{
	    public void actionPerformed (ActionEvent ae)
	    {
		String command = ae.getActionCommand();
		int p = command.indexOf("!");
		int n = Integer.parseInt (command.substring (p + 1, command.length()));
		TermTool terms= get(n);
		URL url = CommonGUI.getURL (messages.getString ("SeedTerms"),
				            "xml", 
					    messages.getString ("XMLTermlists")
                                           );
		if (url == null)
		    return;

		terms.seedTermList (url.toString());
	    }
	};
	//-------------------------------------------------------------

	JMenu menu = new JMenu (messages.getString("T_seed_terms"));
	menu.setActionCommand ("T_seed_terms");

	for (int i = 0; i < names.size(); i++)
	{
	    if (get(i).getTermURL() == null)
		continue;

	    String name = (String) names.get(i);
	    JMenuItem item = new JMenuItem (name);
	    TermTool tool = (TermTool) tools.get(name);
	    item.setForeground (colors[tool.getColorID() - 1]);

	    item.setActionCommand ("Seed!" + i);
	    item.addActionListener (seedListener);
	    menu.add (item);
	} 

	menu.setEnabled (menu.getMenuComponentCount() > 0);
	menus.add (menu);
	actions.put (menu, seedListener);
	parents.put (menu, new MenuPosition (parent, pos));

	return menu;
    }

    /**
     * View menu: every list gets an item that calls view() on the list at the parsed index.
     */
    public static JMenu getViewMenu (JMenu parent, int pos)
    {
        getColors ();

	ResourceBundle messages = TextManager.getMessages();

	//-------------------------------------------------------------
	ActionListener viewListener = new ActionListener ()
	{
	    public void actionPerformed (ActionEvent ae)
	    {
		String command = ae.getActionCommand();
		int p = command.indexOf("!");
		int n = Integer.parseInt (command.substring (p + 1, command.length()));
		TermTool terms= get(n);
		terms.view();
	    }
	};
	//-------------------------------------------------------------

	JMenu menu = new JMenu (messages.getString("T_view_terms"));
	menu.setActionCommand ("T_view_terms");

	for (int i = 0; i < names.size(); i++)
	{
	    String name = (String) names.get(i);
	    JMenuItem item = new JMenuItem (name);
	    TermTool tool = (TermTool) tools.get(name);
	    item.setForeground (colors[tool.getColorID() - 1]);

	    item.setActionCommand ("View!" + i);
	    item.addActionListener (viewListener);
	    menu.add (item);
	} 

	menu.setEnabled (names.size() > 0);
	menus.add (menu);
	actions.put (menu, viewListener);
	parents.put (menu, new MenuPosition (parent, pos));

	return menu;
    }

    /**
     * Writes a list and reports whether it was written. With a save file, it serializes there
     * directly and returns true. Without one, it explains why and offers Save As; it returns true
     * only after a file is chosen, any overwrite is confirmed and the list is serialized.
     */
    private static boolean saveTerms (TermTool terms, ResourceBundle messages)
    {
	File saveFile= terms.getSaveFile();

        if (saveFile == null)
        {
  	    String [] options = { messages.getString ("SaveAs"),
				  messages.getString ("Cancel")
			};

	    String message;
	    URL termURL = terms.getTermURL (); 

	    if (termURL == null)
		message = messages.getString ("NoWriteTermsServer");
	    else
	    {
	        message = messages.getString ("NoWriteTermsURL");
	        MessageFormat mf = new MessageFormat (message);
	        // MessageFormat fills the {0} placeholder of the localized message with the term URL.
	        message = mf.format (new Object [] { termURL });
	    }

	    int res = JOptionPane.showOptionDialog 
		(null, message, messages.getString ("Notice"), 
		     JOptionPane.DEFAULT_OPTION, 
		     JOptionPane.INFORMATION_MESSAGE, null, 
		     options, options[0] ); 
	   
	    // Index 0 is the Save As button. Cancel or closing the dialog returns false.
	    if (res == 0)
	    {
		JFileChooser chooser = CommonGUI.getFileChooser ();
		res = chooser.showSaveDialog (null);
		
		if (res == JFileChooser.CANCEL_OPTION)
		    return false;

		CommonGUI.storeCWD (chooser.getCurrentDirectory());

		File chosenFile = chooser.getSelectedFile ();

		if (chosenFile.exists())
		    if (!CommonGUI.confirmOverwrite (null))
			return false;

		terms.serialize (chosenFile);

                // The list is renamed only if serialize left it with a save file; it then gets a
                // fresh unique pool name and the menus are rebuilt.
                if (terms.getSaveFile() != null)
                {
                    renameInPool (terms);
                    terms.rename ();
                }

		return true;
	    }
	    else
		return false;
        }
	else
        {
            terms.serialize (saveFile);
	    return true;
        }
    }

    /**
     * Asks before closing a dirty list. Yes saves it; if the save was not carried out or the list
     * is still dirty the close is dropped. Cancel or closing the dialog aborts.
     */
    public static void closeTerms (int n, ResourceBundle messages)
    {
	TermTool terms= get(n);

        if (terms.isDirty())
	{
	    String message = messages.getString ("ConfirmCloseTerms");
	    MessageFormat mf = new MessageFormat (message);
	    message = mf.format (new Object [] { names.get(n) });
	    int res = JOptionPane.showConfirmDialog (null, message, 
				      messages.getString ("Warning"),
			            JOptionPane.YES_NO_CANCEL_OPTION,
			            JOptionPane.WARNING_MESSAGE);
	    switch (res)
	    {
	    case JOptionPane.YES_OPTION:
		{
		    boolean confirmed = saveTerms (terms, messages);

		    if (!confirmed || terms.isDirty())
			return;
		}
		break;
	
	    case JOptionPane.NO_OPTION:
		break;

	    default:
		return;
	    }
	}
	
	// Removing the name and rebuilding menus renumbers the remaining lists: indices after n shift
	// down by one, so the list at 4 becomes 3.
	tools.remove (names.get(n));
	names.remove (n);
	rebuildMenus ();

	// Instances that belong to the closed list are recognised by having this list's DOM document
	// as their owner document.
	Document oldDoc = terms.getDocument();

        // get a list of keys (i.e., locators in instanceMap) -----------
        List textKeys = new ArrayList (instanceMap.keySet());

        // Iterating over a copy of the key set lets entries be removed from instanceMap inside the
        // loop.
        Iterator textIterator = textKeys.iterator();
        
        while (textIterator.hasNext())
        {
	    Object textKey = textIterator.next();

            // for each locator, get the map from node to list of instances --

	    Map textInstanceMap = (Map) instanceMap.get (textKey);

            if (textInstanceMap == null)
                continue;

            // get a list of keys (i.e., nodes represented by tools with the --
	    // given locator) -------------------------------------------------

	    List nodeKeys = new ArrayList (textInstanceMap.keySet());

            Iterator nodeIterator = nodeKeys.iterator();
        
            while (nodeIterator.hasNext())
            {
	        Object nodeKey = nodeIterator.next();

                // for each such node, get the list of instances ------------
                // representing it in the text -------------------------------

	        List instances = (List) textInstanceMap.get(nodeKey);

                if (instances == null)
                    continue;


                // for each such instance, remove it from the list -- if it --
                // belongs to the set of terms being removed ------------------

                Iterator instanceIterator = instances.iterator();
         
                while (instanceIterator.hasNext())
                {
                    Node instance = (Node) instanceIterator.next();

                    // Removing through the iterator keeps the loop valid while the list shrinks.
                    if (instance.getOwnerDocument() == oldDoc)
                        instanceIterator.remove();
                }

                // if there are no more instances in the list, remove it ------

                if (instances.size() == 0)
                    textInstanceMap.remove (nodeKey);
            }

            // Locators left with no nodes are dropped from instanceMap entirely.
            if (textInstanceMap.size() == 0)
                instanceMap.remove (textKey);
        }

	// Every text is repainted because any of them may have shown highlights from this list. The
	// tool is disposed last, after its document has been used for the purge.
	updateContentAlways ();

	terms.dispose ();
    }

    /**
     * Asks about every dirty list that has a term URL, after letting each list clean up. Returns
     * false as soon as the user cancels or a chosen save is not carried out, and true once all
     * lists pass. Answering No leaves a list unsaved and moves on.
     */
    public static boolean checkForSaves ()
    {
	ResourceBundle messages = TextManager.getMessages();

	for (int i = 0; i < names.size(); i++)
	{
	    TermTool terms = get(i);

	    if (terms.getTermURL() == null)
		continue;

	    terms.cleanup ();

	    if (terms.isDirty())
	    {
		String message = messages.getString ("ConfirmCloseTerms");
		MessageFormat mf = new MessageFormat (message);
		message = mf.format (new Object [] { names.get(i) });
		int res = JOptionPane.showConfirmDialog (null, message, 
					  messages.getString ("Warning"),
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE);
	    
		switch (res)
		{
		case JOptionPane.YES_OPTION:
		    boolean confirmed = saveTerms (terms, messages);

		    if (!confirmed)
			return false;
		    break;
	    
		case JOptionPane.NO_OPTION:
		    break;

		default:
		    return false;
		}
	    }
	}

	return true;
    }

    /**
     * Same prompts as checkForSaves, but returns how many dirty lists were reached, counting the
     * one on which the user cancelled or the save failed. With two dirty lists and Cancel on the
     * first, it returns 1.
     */
    public static int checkForSavesAndCount ()
    {
	int count= 0;
	ResourceBundle messages = TextManager.getMessages();

	for (int i = 0; i < names.size(); i++)
	{
	    TermTool terms = get(i);

	    if (terms.getTermURL() == null)
		continue;

	    terms.cleanup ();

	    if (terms.isDirty())
	    {
		++count;
		String message = messages.getString ("ConfirmCloseTerms");
		MessageFormat mf = new MessageFormat (message);
		message = mf.format (new Object [] { names.get(i) });
		int res = JOptionPane.showConfirmDialog (null, message, 
					  messages.getString ("Warning"),
					JOptionPane.YES_NO_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE);
	    
		switch (res)
		{
		case JOptionPane.YES_OPTION:
		    boolean confirmed = saveTerms (terms, messages);

		    if (!confirmed)
			return count;
		    break;
	    
		case JOptionPane.NO_OPTION:
		    break;

		default:
		    return count;
		}
	    }
	}

	return count;
    }

    /**
     * Resolves a pool index through names to its tool. An index outside 0 to size()-1 makes the
     * LinkedList throw IndexOutOfBoundsException.
     */
    public static TermTool get (int i)
    {
	String name = (String) names.get(i);
	return (TermTool) tools.get (name);
    }

    public static TermTool get (String name)
    {
	return (TermTool) tools.get (name);
    }

    public static boolean termsLoaded ()
    {
	if (names.size() > 0)
	    return true;

        return false;
    }

    public static int size ()
    {
	return names.size();
    }

    /**
     * Returns the instances of a term node within the text with this locator, or null when the
     * locator or the node has no entry.
     */
    public static List getInstancesForNode (Node node, String locator)
    {
        Map textInstanceMap = (Map) instanceMap.get (locator);

        if (textInstanceMap == null)
            return null;

        return (List) textInstanceMap.get (node);
    }

    public static TermTool getOwnerForInstance (Node instance)
    {
        return (TermTool) ownerMap.get (instance);
    }

    /**
     * Records an instance of a term node in the text with this locator. It creates the per-locator
     * map and the per-node list on first use and remembers which tool added the instance. Adding
     * the same instance twice lists it twice.
     */
    public static synchronized void addInstanceForNode (Node node, 
                              String locator, Node instance, TermTool tool)
    {
        Map textInstanceMap = (Map) instanceMap.get (locator);

        if (textInstanceMap == null)
            instanceMap.put (locator, textInstanceMap = new HashMap());

        List nodes = (List) textInstanceMap.get (node);

        if (nodes == null)
            textInstanceMap.put (node, nodes = new ArrayList());

	nodes.add (instance);
	ownerMap.put (instance, tool);
    }

    /**
     * Reverses addInstanceForNode for one instance. The node's list stays in the map even when it
     * becomes empty, and an unknown locator or node does nothing.
     */
    public static void removeInstanceFromNode (Node node, 
                              String locator, Node instance)
    {
        Map textInstanceMap = (Map) instanceMap.get (locator);

        if (textInstanceMap == null)
            return;

        List nodes = (List) textInstanceMap.get (node);

        if (nodes == null)
            return;

	nodes.remove (instance);
	ownerMap.remove (instance);
    }

    /**
     * Prunes out any place that refers to nodes inside of instances
     * of the given term.
     */
    public static void removeTermFromMap (Node term)
    {
        // get a list of keys (i.e., locators in instanceMap) -----------
        List textKeys = new ArrayList (instanceMap.keySet());
        Iterator textIterator = textKeys.iterator();
        
        while (textIterator.hasNext())
        {
	    Object textKey = textIterator.next();

            // for each locator, get the map from node to list of instances --

	    Map textInstanceMap = (Map) instanceMap.get (textKey);

            if (textInstanceMap == null)
                continue;

            // get a list of keys (i.e., nodes represented by tools with the --
	    // given locator) -------------------------------------------------

	    List nodeKeys = new ArrayList (textInstanceMap.keySet());
            Iterator nodeIterator = nodeKeys.iterator();
        
            while (nodeIterator.hasNext())
            {
	        Object nodeKey = nodeIterator.next();

                // for each such node, get the list of instances ------------
                // representing it in the text -------------------------------

	        List instances = (List) textInstanceMap.get(nodeKey);

                if (instances == null)
                    continue;


                // for each such instance, remove it from the list -- if it --
                // is a child of the term being removed -----------------------

                Iterator instanceIterator = instances.iterator();
         
                while (instanceIterator.hasNext())
                {
                    Node instance = (Node) instanceIterator.next();

		    // stop at the first instance that is not an element
		    //---------------------------------------------
		    if (instance.getNodeType() != Node.ELEMENT_NODE)
			break;

		    Node parent = instance.getParentNode();
                    // Only instances whose direct parent is the term are removed, together with
                    // their owner entries.
                    if (parent == term)
		    {
                        instanceIterator.remove();
			ownerMap.remove(instance);
		    }
                }

                // if there are no more instances in the list, remove it ------

                if (instances.size() == 0)
                    textInstanceMap.remove (nodeKey);
            }

            if (textInstanceMap.size() == 0)
                instanceMap.remove (textKey);
        }
    }
    /**
     * Discards the instanceMap and rebuilds it by rehashing the
     * instances of every loaded term list.
     */
    public static void rebuildInstanceMap ()
    {
	System.out.println ("rebuilding instance map . . .");
	// The map is replaced first, and then each pooled tool rehashes its instances with no panel.
	instanceMap= new HashMap();

        for (Iterator iterator = tools.values().iterator(); iterator.hasNext(); )
	{
	    TermTool tool = (TermTool) iterator.next();
	    tool.hashInstances(null);
	}
    }

    /**
     * Does two things -- removes from instanceMap any reference to a
     * map for any text that's no longer open, and removes the
     * owner references of every instance inside that text.
     */
    public static void pruneInstanceMap ()
    {
	// The locator hash is rebuilt first, so getDocument reflects only the texts open now.
	TextManager.buildLocatorHash();

        // get a list of keys (i.e., locators in instanceMap) -----------
        List textKeys = new ArrayList (instanceMap.keySet());
        Iterator textIterator = textKeys.iterator();
        
        while (textIterator.hasNext())
        {
	    String textKey = (String) textIterator.next();

	    // if the text no longer exists, remove the instance map
	    //-----------------------------------------------------
	    if (TextManager.getDocument(textKey) == null)
	    {
		System.out.println ("removing refs to dead text: " + textKey);
		    
		// for each locator, get the map from node to list of instances --

		Map textInstanceMap = (Map) instanceMap.get (textKey);

		if (textInstanceMap != null)
		{
		    // get a list of keys (i.e., nodes represented by tools with the --
		    // given locator) -------------------------------------------------

		    List nodeKeys = new ArrayList (textInstanceMap.keySet());
		    Iterator nodeIterator = nodeKeys.iterator();
        
		    while (nodeIterator.hasNext())
		    {
			Object nodeKey = nodeIterator.next();

			// for each such node, get the list of instances ------------
			// representing it in the text -------------------------------

			List instances = (List) textInstanceMap.get(nodeKey);

			if (instances == null)
			    continue;


			// for each such instance, drop its owner entry ---------------

			Iterator instanceIterator = instances.iterator();
         
			while (instanceIterator.hasNext())
			{
			    Node instance = (Node) instanceIterator.next();
			    ownerMap.remove(instance);
			}
		    }
		}
		
		// The key is removed whether or not it had a node map.
		instanceMap.remove (textKey); // go ahead and remove the text key
	    }
	}
    }

    /**
     * Stops tracking every menu recorded with the given menu as its parent, dropping its listener
     * and position entries, so rebuildMenus no longer touches it.
     */
    public static void freeMenuResources (JMenu menu)
    {
	for (Iterator iterator = menus.iterator(); iterator.hasNext(); )
	{
	    JMenu test = (JMenu) iterator.next();
	    MenuPosition mp = (MenuPosition) parents.get (test);

	    if ((mp != null)
	     && (mp.parent == menu))
	    {
		parents.remove (test);
		actions.remove (test);
		iterator.remove ();
	    }
	}
    }

    /**
     * Stops tracking every menu whose stored listener is the given one, matched by identity.
     */
    public static void freeMenuResources (ActionListener listener)
    {
	for (Iterator iterator = menus.iterator(); iterator.hasNext(); )
	{
	    JMenu test = (JMenu) iterator.next();

	    if (actions.get (test) == listener)
	    {
		actions.remove (test);
		iterator.remove ();
	    }
	}
    }

    /**
     * Calls redrawTerms on each pooled list in pool order.
     */
    public static void forceAllToRedraw ()
    {
        for (Iterator iterator = names.iterator(); iterator.hasNext(); )
        {
	    TermTool tool = (TermTool) tools.get(iterator.next());
            tool.redrawTerms ();
        }
    }

    /**
     * Where a typed menu sits: its parent menu and index. rebuildMenus uses these to remove the
     * old menu at pos and insert the replacement there.
     */
    public static class MenuPosition
    {
	public JMenu          parent;
	public int            pos;

	public MenuPosition (JMenu parent, int pos)
	{
	    this.parent= parent;
	    this.pos= pos;
	}
    }
}
