/*
 * Runs the desktop program. main sets up the shared settings, and each window made by
 * instantiateNew pairs an ArborPanel with a menu bar. Menu items carry message keys as action
 * commands, and actionPerformed dispatches them to the panel, TermManager, DOMParserWrapper or
 * file dialogs. The window being built, and later whichever window is activated, is installed as
 * TextManager's agent. Items that need a document stay disabled until setTitleDesc sees one
 * loaded. Closing goes through TextManager.unregister, and when the last main window closes, the
 * exit queries run.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.w3c.dom.Document;

/**
 * The desktop program: one main window per text, each the ArborAgent of its ArborPanel. The
 * menus call the panel's commands, which the applet binds to keys.
 */
public class ArborApplication extends ArborFrame implements ArborAgent, ActionListener {
  /**
   * Old-style mask, because ArborPanel tests it against getModifiers(). Other frames read it
   * without a display.
   */
  public static final int shortcutMask = GraphicsEnvironment.isHeadless()
    ? InputEvent.CTRL_MASK : Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

  /**
   * The starting size in pixels, passed both to the panel and to setSize.
   */
  static final int initWidth = 900;
  static final int initHeight = 650;

  private ArborPanel panel;
  /**
   * The font size of this window, read through getFontSize; the View menu changes it in steps of
   * 2.
   */
  int fontSize;
  private JMenuBar bar;
  /**
   * Kept so that registerEdit and unregisterEdit can switch them on and off.
   */
  private JMenuItem undo, commit;
  /**
   * Kept so that setToggleTags can mirror the content pane's showTags state.
   */
  private JCheckBoxMenuItem showTags;
  /** items that need a loaded document */
  private List docItems = new ArrayList();

  /**
   * Private: windows come from instantiateNew, which also builds the panel and registers the
   * window.
   */
  private ArborApplication() {
    super(TextManager.getMessages().getString("EmptyWindow"));
  }

  /**
   * Labels a top-level menu with the message for key.
   */
  public static JMenu newMenu(String key) {
    return new JMenu(TextManager.getMessages().getString(key));
  }

  /**
   * Creates, registers and shows a new empty window.
   */
  public static ArborApplication instantiateNew() {
    final ArborApplication win = new ArborApplication();
    // The panel reads the agent in its constructor.
    TextManager.setArborAgent(win);
    win.fontSize = TextManager.getProperty("fontsize", 12);
    win.panel = new ArborPanel(initWidth, initHeight, ArborPanel.HORIZONTAL);
    win.getContentPane().add(win.panel, BorderLayout.CENTER);
    win.buildMenus();
    // close() may refuse when the user keeps the text, so Swing must not hide or dispose the
    // window by itself.
    win.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    win.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        win.close();
      }
      public void windowActivated(WindowEvent e) {
        // unregister does not hand the agent on, so the active window takes it.
        TextManager.setArborAgent(win);
      }
    });
    // Registered before it is shown, so windows() already counts it.
    TextManager.getWindowManager().addWindow(win);
    win.setSize(initWidth, initHeight);
    win.setVisible(true);
    return win;
  }

  private void buildMenus() {
    bar = new JMenuBar();
    // When this is true, the Preferences, Quit and Help items are not built.
    boolean apple = AppleQuitHandler.suppressAppleRelocated();

    JMenu file = newMenu("File");
    // The arguments are the message key (used as both label and action command), the accelerator
    // key (0 for none), and whether the item waits for a loaded document.
    item(file, "F_new", 0, false);
    item(file, "F_open", KeyEvent.VK_O, false);
    item(file, "F_reload", 0, true);
    item(file, "F_open_slave", KeyEvent.VK_E, true);
    item(file, "F_close_slave", 0, true);
    file.addSeparator();
    item(file, "F_save", 0, true);
    item(file, "F_save_as", 0, true);
    item(file, "F_info", 0, true);
    file.addSeparator();
    item(file, "F_load_catalog", 0, false);
    item(file, "F_add_catalog", 0, true);
    item(file, "F_save_catalog", 0, false);
    file.addSeparator();
    if (!apple)
      item(file, "F_prefs", 0, false);
    item(file, "F_close", 0, false);
    // No key: Ctrl-Q switches keyboards in text fields.
    if (!apple)
      item(file, "F_quit", 0, false);
    bar.add(file);

    JMenu edit = newMenu("Edit");
    undo = item(edit, "E_undo", KeyEvent.VK_Z, false);
    commit = item(edit, "E_commit", KeyEvent.VK_Y, false);
    // Both stay disabled until the panel reports an edit.
    undo.setEnabled(false);
    commit.setEnabled(false);
    edit.addSeparator();
    item(edit, "E_copy", KeyEvent.VK_C, true);
    item(edit, "E_copy_link", 0, true);
    item(edit, "E_open_links", 0, true);
    edit.addSeparator();
    item(edit, "E_find", KeyEvent.VK_F, true);
    item(edit, "E_find_next", KeyEvent.VK_G, true);
    bar.add(edit);

    JMenu select = newMenu("Select");
    item(select, "S_subtree", KeyEvent.VK_S, true);
    item(select, "S_parent", 0, true);
    item(select, "S_invert", 0, true);
    item(select, "S_xpath", 0, true);
    bar.add(select);

    JMenu view = newMenu("View");
    item(view, "V_levels", KeyEvent.VK_B, true);
    // Built directly because item() only makes plain JMenuItems; add() still wires up the command,
    // key and document gating.
    showTags = new JCheckBoxMenuItem(TextManager.getMessages().getString("V_show_tags"));
    add(view, showTags, "V_show_tags", KeyEvent.VK_T, true);
    item(view, "V_tree_view", 0, true);
    item(view, "V_linked", 0, true);
    item(view, "V_unlinked", 0, true);
    item(view, "V_split_v", 0, true);
    item(view, "V_split_h", 0, true);
    item(view, "V_font_up", 0, true);
    item(view, "V_font_down", 0, true);
    item(view, "V_display", 0, true);
    item(view, "V_new_window", KeyEvent.VK_W, true);
    item(view, "V_gc", 0, false);
    bar.add(view);

    JMenu terms = newMenu("Terms");
    item(terms, "T_new_terms", 0, true);
    item(terms, "T_load_terms", 0, true);
    item(terms, "T_server_terms", KeyEvent.VK_D, true);
    // Commands of the form term!n from this submenu reach the default branch of actionPerformed.
    terms.add(TermManager.getTermMenu(this, "T_add_term", "term!"));
    terms.addSeparator();
    // Each gets the index it has in terms, where rebuildMenus puts its successor.
    terms.add(TermManager.getSaveMenu(terms, terms.getMenuComponentCount()));
    terms.add(TermManager.getSaveAsMenu(terms, terms.getMenuComponentCount()));
    terms.add(TermManager.getCloseMenu(terms, terms.getMenuComponentCount()));
    terms.add(TermManager.getSeedMenu(terms, terms.getMenuComponentCount()));
    terms.add(TermManager.getViewMenu(terms, terms.getMenuComponentCount()));
    bar.add(terms);

    JMenu tools = newMenu("Tools");
    final JMenu scripts = newMenu("X_scripts");
    // scripts is a JMenu, so add() gives it no action listener, but it is still disabled until a
    // document is loaded.
    add(tools, scripts, "X_scripts", 0, true);
    // The scripts dir is read again each time, so new scripts show up without a restart.
    scripts.addMenuListener(new MenuListener() {
      public void menuSelected(MenuEvent e) {
        // Cleared first, so that opening the menu again does not pile up duplicate items.
        scripts.removeAll();
        // The TreeMap sorts entries by name; each key is the item label, and each value is the
        // script location given to runScript.
        Map map = new TreeMap(TextManager.getInstalledTransforms());
        for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
          // Declared final so the listener captures this entry for its own item.
          final Map.Entry entry = (Map.Entry) i.next();
          JMenuItem mi = new JMenuItem((String) entry.getKey());
          mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
              runScript((String) entry.getValue(), (String) entry.getKey());
            }
          });
          scripts.add(mi);
        }
      }
      public void menuDeselected(MenuEvent e) {}
      public void menuCanceled(MenuEvent e) {}
    });
    item(tools, "X_tag_words", 0, true);
    bar.add(tools);

    // getMenuCount() is the index that the Window menu takes in the bar.
    bar.add(TextManager.getWindowManager().getWindowMenu(bar, bar.getMenuCount()));

    if (!apple) {
      JMenu help = newMenu("Help");
      item(help, "H_about", 0, false);
      bar.add(help);
    }
    setJMenuBar(bar);
  }

  private JMenuItem item(JMenu menu, String command, int key, boolean needsDoc) {
    return add(menu, new JMenuItem(TextManager.getMessages().getString(command)),
               command, key, needsDoc);
  }

  private JMenuItem add(JMenu menu, JMenuItem mi, String command, int key, boolean needsDoc) {
    mi.setActionCommand(command);
    // Submenus get no listener; only plain items send commands here.
    if (!(mi instanceof JMenu))
      mi.addActionListener(this);
    if (key != 0)
      mi.setAccelerator(KeyStroke.getKeyStroke(key, shortcutMask));
    // The panel's commands need its tree, model and content, which exist only with a document.
    if (needsDoc) {
      docItems.add(mi);
      mi.setEnabled(false);
    }
    menu.add(mi);
    return mi;
  }

  /**
   * Dispatches on the action command, which is the message key given to item() or add().
   */
  public void actionPerformed(ActionEvent ae) {
    ResourceBundle messages = TextManager.getMessages();
    switch (ae.getActionCommand()) {
    case "F_new": instantiateNew(); break;
    case "F_open": {
      URL url = CommonGUI.getURL(messages.getString("F_open"), "xml",
                                 messages.getString("XMLDocuments"), CommonGUI.DIR_TEXTS,
                                 null, true, panel);
      if (url != null)
        loadText(url.toExternalForm());
      break;
    }
    case "F_reload": panel.refresh(); break;
    case "F_open_slave": panel.loadSlaveText(); break;
    case "F_close_slave": {
      // With no slaves nothing is dropped; a single slave is dropped without asking; with two or
      // more the user picks one, and cancelling gives null.
      Object[] slaves = panel.getSlaves().toArray();
      Object slave = slaves.length < 2 ? (slaves.length == 0 ? null : slaves[0])
        : JOptionPane.showInputDialog(this, null, messages.getString("F_close_slave"),
                                      JOptionPane.PLAIN_MESSAGE, null, slaves, slaves[0]);
      if (slave != null)
        panel.dropSlaveText((SlaveText) slave);
      break;
    }
    // If the text has no save file yet, save() receives null and asks for one, just as Save As
    // does.
    case "F_save": save(panel.getSaveFile()); break;
    case "F_save_as": save(null); break;
    case "F_info": panel.showInfo(panel, this); break;
    case "F_load_catalog": {
      URL url = CommonGUI.getURL(messages.getString("F_load_catalog"), "xml",
                                 messages.getString("XMLCatalogs"));
      if (url != null)
        DOMParserWrapper.loadCatalog(url.toExternalForm(), this);
      break;
    }
    case "F_add_catalog": panel.addToCatalog(); break;
    case "F_save_catalog": {
      File file = chooseSaveFile();
      if (file != null)
        DOMParserWrapper.getCatalog().serialize(file, this);
      break;
    }
    case "F_prefs": new PropertiesEditor(this).setVisible(true); break;
    case "F_close": close(); break;
    case "F_quit": staticExit(); break;
    case "E_undo": panel.undoEdits(); break;
    case "E_commit": panel.commitEdits(); break;
    case "E_copy": panel.copyToClipboard(); break;
    case "E_copy_link": panel.copyLink(); break;
    case "E_open_links": panel.openLinks(); break;
    case "E_find": panel.getSearchTool().findDialog(); break;
    case "E_find_next": panel.getSearchTool().displayNextHit(); break;
    case "S_subtree": panel.selectSubtree(); break;
    case "S_parent": panel.selectParent(); break;
    case "S_invert": panel.invertSelection(); break;
    case "S_xpath": panel.selectXPath(); break;
    case "V_levels": panel.levelDialog(); break;
    case "V_show_tags":
      panel.toggleShowTags();
      // The check box is set from the pane's state rather than flipped, so the two cannot drift
      // apart.
      setToggleTags(panel.getContent().getShowTags());
      break;
    case "V_tree_view": panel.toggleTreeView(); break;
    case "V_linked": panel.loadLinked(); break;
    case "V_unlinked": panel.clearLinked(); break;
    case "V_split_v": panel.switchSplit(ArborPanel.VERTICAL); break;
    case "V_split_h": panel.switchSplit(ArborPanel.HORIZONTAL); break;
    case "V_font_up": fontSize += 2; panel.forceRedraw(); break;
    // The size shrinks only while it is above 6: from 12 the steps are 10, 8, 6, and then no
    // change. An odd size such as 7 still drops to 5.
    case "V_font_down": if (fontSize > 6) fontSize -= 2; panel.forceRedraw(); break;
    case "V_display": panel.setDisplay(); break;
    case "V_new_window": panel.makeNewPathWindow(); break;
    case "V_gc": panel.gc(); break;
    case "T_new_terms": TermManager.newTerms(panel); break;
    case "T_load_terms": TermManager.loadTerms(panel); break;
    case "T_server_terms": TermManager.loadTermsFromServer(panel); break;
    case "X_tag_words":
      // The generated document opens in a new window named after this text; a.xml gives
      // words-a.xml.
      openGenerated(new ExplicitWordTokenizer(panel).getGeneratedDoc(),
                    "words-" + panel.getXMLFilename());
      break;
    case "H_about":
      JOptionPane.showMessageDialog(this, messages.getString("About"),
                                    messages.getString("H_about"), JOptionPane.PLAIN_MESSAGE);
      break;
    default:
      // Terms > Add Selection as Term to: "term!n" names the n-th term list.
      if (ae.getActionCommand().startsWith("term!"))
        TermManager.get(Integer.parseInt(ae.getActionCommand().substring(5))).addTerm(panel);
      break;
    }
  }

  /**
   * Saves the text to file, or to a chosen file when file is null.
   */
  private void save(File file) {
    // Pending edits are committed first so that they are part of what is written.
    if (panel.getContent() != null)
      panel.getContent().commitEdits();
    if (file == null)
      file = chooseSaveFile();
    if (file == null)
      return;
    try {
      new Serializer(panel).serialize(panel, file, 0);
      // The save file and the dirty flag change only after the write succeeds; on an IOException
      // the text stays dirty.
      panel.setSaveFile(file);
      panel.setDirty(false);
    } catch (IOException e) {
      Toolkit.getDefaultToolkit().beep();
      CommonGUI.errorDialog("FailedWriteDoc", new Object[] { e.getMessage() });
    }
  }

  private File chooseSaveFile() {
    JFileChooser chooser = CommonGUI.getFileChooser();
    // Cancel returns null, which every caller treats as doing nothing.
    if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
      return null;
    CommonGUI.storeCWD(chooser.getCurrentDirectory());
    File file = chooser.getSelectedFile();
    // An existing file is replaced only after the user confirms.
    if (file.exists() && !CommonGUI.confirmOverwrite(this))
      return null;
    return file;
  }

  /**
   * Runs the XSL script at url on the text and opens the result in a new window.
   */
  void runScript(String url, String name) {
    try {
      // Any failure, from reading the script to the transform itself, ends up in the dialog, and
      // no window opens.
      openGenerated(XSLTransformer.transform(panel.getDocument(), url, panel), name);
    } catch (Exception e) {
      e.printStackTrace();
      CommonGUI.errorDialog("FailedTransform", new Object[] { e.getMessage() });
    }
  }

  private void openGenerated(Document doc, String name) {
    // The generated document has no location of its own, so it takes this text's document base.
    URL docBase = panel.getDocBase();
    // Always opens a new window, even when this one shows no text.
    instantiateNew().getArborPanel().loadDocument(doc, docBase, name);
  }

  /**
   * Opens the file or URL, in a new window if this one already shows a text. Parse errors have
   * been shown by the panel.
   */
  public void loadText(String location) {
    // A window shows one text. A second load goes to a fresh window, which is empty and so loads
    // the text itself.
    if (panel.getDocument() != null) {
      instantiateNew().loadText(location);
      return;
    }
    if (location.startsWith("arboreal:"))
      location = "http://arboreal/" + location;
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    try {
      URL url;
      try {
        url = new URL(location);
      } catch (MalformedURLException e) {
        // Anything that does not parse as a URL is taken as a file path; texts/a.xml becomes a
        // file: URL resolved against the current directory.
        url = new File(location).toURI().toURL();
      }
      // The base ends with the slash, so a text under .../texts/ finds the catalog beside it.
      String s = url.toExternalForm();
      int slash = s.lastIndexOf('/') + 1;
      panel.loadText(new URL(s.substring(0, slash)), s.substring(slash));
      validate();
      repaint();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Restored in finally, so the wait cursor goes away even when loading throws.
      setCursor(Cursor.getDefaultCursor());
    }
  }

  /**
   * Closes the window unless the user keeps the text; quits with the last window.
   */
  void close() {
    // False means the user kept the text; the window then stays open with its menus.
    if (!TextManager.unregister(panel))
      return;
    WindowManager wm = TextManager.getWindowManager();
    wm.freeMenuResources(bar);
    TermManager.freeMenuResources(this);
    wm.removeWindow(this);
    // windows() counts only main windows, so other open frames do not keep the program running.
    if (windows().isEmpty())
      staticExit();
  }

  /**
   * The open main windows, as the window manager knows them.
   */
  static List windows() {
    // The window manager may track other frames too; only ArborApplication instances are kept.
    List list = new ArrayList();
    for (Iterator i = TextManager.getWindowManager().getWindows().iterator(); i.hasNext();) {
      Object f = i.next();
      if (f instanceof ArborApplication)
        list.add(f);
    }
    return list;
  }

  public ArborPanel getArborPanel() {
    return panel;
  }

  public int getFontSize() {
    return fontSize;
  }

  public void setToggleTags(boolean on) {
    showTags.setSelected(on);
  }

  /**
   * Called when an edit is registered, which makes both undo and commit available.
   */
  public void registerEdit() {
    undo.setEnabled(true);
    commit.setEnabled(true);
  }

  /**
   * After a commit or an undo, commit turns off, and undo stays on only while the panel still
   * holds an undo state.
   */
  public void unregisterEdit() {
    commit.setEnabled(false);
    undo.setEnabled(panel.getUndoState() != null);
  }

  public static void staticExit() {
    // Exits with status 0 only when every query passes; after a cancel, everything stays open.
    if (queryExit())
      System.exit(0);
  }

  /**
   * Asks about every unsaved text, morphology, term list and the catalog, then writes the URL
   * history and the settings. False when the user cancelled.
   */
  static boolean queryExit() {
    // querySave reads the bundle field directly.
    TextManager.getMessages();
    // textCount() is read on each pass, and the loop stops at the first text where the user
    // cancels.
    for (int i = 0; i < TextManager.textCount(); i++) {
      ContentOwner owner = TextManager.get(i);
      ContentRenderPane content = owner.getContent();
      if (content != null)
        content.commitEdits();
      // A false result here aborts the whole exit, so nothing after it is asked or saved.
      if (!TextManager.querySave(owner))
        return false;
      // A text without a content pane has no morphology to ask about, and the morphology query
      // cannot stop the exit.
      MorphologyTool morph = (content == null) ? null : content.getMorphology();
      if (morph != null && morph.isDirty())
        TextManager.queryChangedMorphology(morph);
    }
    if (!TermManager.checkForSaves())
      return false;
    if (!DOMParserWrapper.getCatalog().checkForSaves(TextManager.getArborAgent()))
      return false;
    // Reached only when nothing was cancelled: the URL history is always written, and the settings
    // only if they changed.
    CommonGUI.saveURLHistory();
    if (TextManager.getPropsDirty())
      TextManager.saveProperties();
    return true;
  }

  /**
   * The target is ignored, and every URL goes to the system browser.
   */
  public void showURL(URL url, String target) {
    try {
      BrowserLauncher.openURL(url.toExternalForm());
    } catch (IOException e) {
      CommonGUI.errorDialog("FailedGetURL", new Object[] { e.getMessage() });
    }
  }

  public void setTitleDesc(String desc) {
    setTitle(desc);
    // A null panel, or one without a document, counts as not loaded, and every document item is
    // disabled.
    boolean loaded = panel != null && panel.getDocument() != null;
    for (Iterator i = docItems.iterator(); i.hasNext();)
      ((JMenuItem) i.next()).setEnabled(loaded);
    if (loaded)
      setToggleTags(panel.getContent().getShowTags());
    TextManager.getWindowManager().rebuildMenus();
  }

  public void status(String msg, int flags) {
    // Passed to the panel unchanged.
    panel.status(msg, flags);
  }

  /**
   * Starts the program and opens each argument, a file or a URL, in its own window.
   */
  public static void main(String[] args) {
    // Before any Swing component: it sets the look and feel and the parser properties.
    TextManager.readProperties();
    AppleQuitHandler.doAppleSpecificStuff();
    // Installs ArborAuthenticator as the handler for network authentication requests across the
    // whole JVM.
    Authenticator.setDefault(new ArborAuthenticator());
    DocSpecManager.parseDocSpecs(TextManager.getProperty("docspecs", null));
    LanguageManager.installDefaultLanguage();
    TextManager.setLanguageDefaults();
    // The keymap is shared by all text fields: URL, find and dictionary boxes get C-q.
    KeyboardHandler.setupKeymap(new JTextField(), true);
    String catalog = TextManager.getProperty("catalog", null);
    // When the catalog setting is missing or empty, no catalog is loaded.
    if (catalog != null && !catalog.equals(""))
      DOMParserWrapper.loadCatalog(catalog, null, true);
    // One window is always made, even with no arguments. The first argument loads into it, and
    // once that window holds a text, loadText sends each further argument to a new window.
    ArborApplication win = instantiateNew();
    for (int i = 0; i < args.length; i++)
      win.loadText(args[i]);
  }
}
