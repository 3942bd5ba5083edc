package unnamed;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The desktop program as its main joins the parts: one test a job, then the rules they rest on.
 */
public class ApplicationTest {
  static final String TEXT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
    + "<!DOCTYPE TEI.2 [\n<!ENTITY mdash \"&#x2014;\">\n]>\n"
    + "<TEI.2 lang=\"en\"><teiHeader><fileDesc><titleStmt><title>Small Text</title>"
    + "<author>Homer</author></titleStmt></fileDesc></teiHeader>\n<text><body>\n"
    + "<div1 n=\"1\"><head>Opening</head>\n<p>Sing, goddess, the wrath &mdash; of Achilles.</p>\n"
    + "<p lang=\"greek\">mh=nin a)/eide qea\\ *phlhi+a/dew *)axilh=os</p>\n</div1>\n"
    + "<div1 n=\"2\"><head>Second</head>\n<p>Many souls of heroes sent down.</p>\n</div1>\n"
    + "</body></text></TEI.2>\n";
  static final String SCRIPT = "<?xml version=\"1.0\"?>\n<?menu-item-name Copy text?>\n"
    + "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
    + "<xsl:template match=\"@*|node()\"><xsl:copy><xsl:apply-templates select=\"@*|node()\"/>"
    + "</xsl:copy></xsl:template>\n</xsl:stylesheet>\n";

  static File home, text;
  static ArborApplication app;

  @BeforeClass
  public static void start() throws Exception {
    // a home of its own: other test classes leave scripts and settings in theirs
    home = Files.createTempDirectory("apphome").toFile();
    System.setProperty("user.home", home.getPath());
    text = write(new File(home, "docs"), "small.xml", TEXT);
    write(new File(home, "arboreal/scripts"), "copy.xsl", SCRIPT);
    ArborApplication.main(new String[] { text.getPath() });
    app = (ArborApplication) TextManager.getArborAgent();
  }

  static File write(File dir, String name, String s) throws Exception {
    dir.mkdirs();
    File f = new File(dir, name);
    FileWriter w = new FileWriter(f);
    w.write(s);
    w.close();
    return f;
  }

  static JMenuItem item(JFrame w, String command) {
    JMenuBar bar = w.getJMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++)
      for (int j = 0; j < bar.getMenu(i).getItemCount(); j++) {
        JMenuItem it = bar.getMenu(i).getItem(j);
        if (it != null && command.equals(it.getActionCommand()))
          return it;
      }
    return null;
  }

  static JMenu menu(JFrame w, String title) {
    JMenuBar bar = w.getJMenuBar();
    for (int i = 0; i < bar.getMenuCount(); i++)
      if (bar.getMenu(i).getText().equals(title))
        return bar.getMenu(i);
    return null;
  }

  /** clicks and returns the window the command opened */
  static ArborApplication clickForWindow(String command) {
    List before = ArborApplication.windows();
    item(app, command).doClick();
    List after = ArborApplication.windows();
    after.removeAll(before);
    assertEquals(1, after.size());
    return (ArborApplication) after.get(0);
  }

  static Component find(Container c, Class type) {
    for (int i = 0; i < c.getComponentCount(); i++) {
      Component k = c.getComponent(i);
      if (type.isInstance(k))
        return k;
      if (k instanceof Container && (k = find((Container) k, type)) != null)
        return k;
    }
    return null;
  }

  // Main opens the text; another text opens in a new window; the Window menu lists them
  @Test
  public void mainOpensTextsInWindowsListedInWindowMenu() throws Exception {
    ArborPanel panel = app.getArborPanel();
    assertNotNull(panel.getDocument());
    assertEquals("Homer, Small Text", app.getTitle());
    assertTrue(item(app, "S_xpath").isEnabled());

    ArborApplication empty = ArborApplication.instantiateNew();
    assertFalse("no text, no commands", item(empty, "S_xpath").isEnabled());
    empty.loadText(text.toURI().toURL().toExternalForm());
    assertNotNull(empty.getArborPanel().getDocument());
    assertTrue(item(empty, "S_xpath").isEnabled());
    empty.loadText(text.getPath());
    List windows = ArborApplication.windows();
    ArborApplication third = (ArborApplication) windows.get(windows.size() - 1);
    assertNotSame(empty, third);
    assertNotNull(third.getArborPanel().getDocument());

    // Reload: nothing of the text before stays selected or shown
    ArborPanel ep = empty.getArborPanel();
    SwingUtilities.invokeAndWait(() -> ep.setView(new TreePath[] {
      ArborPanel.makePath(ep.getDocument().getElementsByTagName("head").item(0)) }));
    item(empty, "F_reload").doClick();
    assertEquals(0, ep.getTree().getSelectionCount());
    assertEquals("", ep.getContent().getText());
    JMenu wm = menu(empty, "Window");
    assertEquals(windows.size(), wm.getItemCount());
    JCheckBoxMenuItem own = (JCheckBoxMenuItem) wm.getItem(windows.indexOf(empty));
    assertTrue(own.isSelected());
    assertEquals("Homer, Small Text", own.getText());

    third.close();
    empty.close();
    assertFalse(third.isDisplayable());
    assertEquals(windows.size() - 2, menu(app, "Window").getItemCount());
  }

  // Show tags re-renders the panes and keeps the check box in step
  @Test
  public void showTagsMenuTogglesTagsAndCheckBox() throws Exception {
    ArborPanel panel = app.getArborPanel();
    boolean before = panel.getContent().getShowTags();
    JCheckBoxMenuItem box = (JCheckBoxMenuItem) item(app, "V_show_tags");
    box.doClick();
    assertEquals(!before, panel.getContent().getShowTags());
    assertEquals(!before, box.isSelected());
    box.doClick();
    assertEquals(before, box.isSelected());
  }

  /** clicks the command later, types text into the chooser of the dialog it opens, and presses Enter */
  static void answer(String command, String dialogTitle, String text) throws Exception {
    SwingUtilities.invokeLater(() -> item(app, command).doClick());
    JDialog dialog = dialog(dialogTitle);
    final JTextField field = (JTextField) ((QChooser) find(dialog, QChooser.class)).getTextComponent();
    SwingUtilities.invokeAndWait(() -> { field.setText(text); field.postActionEvent(); });
    SwingUtilities.invokeAndWait(() -> { });
    assertFalse(dialog.isShowing());
  }

  /** waits for the dialog of that title */
  static JDialog dialog(String title) throws Exception {
    for (int i = 0; i < 100; i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
          return (JDialog) w;
    }
    fail("no dialog " + title);
    return null;
  }

  /** closes the dialog as its window's close button does */
  static void close(JDialog d) throws Exception {
    SwingUtilities.invokeAndWait(() -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)));
  }

  // Select by XPath: Enter in the chooser selects the matching nodes
  @Test
  public void selectByXPathFromMenu() throws Exception {
    answer("S_xpath", "Select by XPath", "//head");
    assertEquals(2, app.getArborPanel().getTree().getSelectionCount());
  }

  // Save writes the text with its entity and clears the dirty flag; the saved file reopens
  @Test
  public void saveKeepsEntitiesAndReopens() throws Exception {
    ArborPanel panel = app.getArborPanel();
    File out = new File(home, "saved.xml");
    panel.setSaveFile(out);
    panel.setDirty(true);
    // the question on close, closed with its window, keeps the changes
    FutureTask<Boolean> ask = new FutureTask<>(() -> TextManager.querySave(panel));
    new Thread(ask).start();
    close(dialog(TextManager.getMessages().getString("Warning")));
    assertFalse(ask.get(5, TimeUnit.SECONDS));
    item(app, "F_save").doClick();
    assertFalse(panel.isDirty());
    String saved = new String(Files.readAllBytes(out.toPath()), "UTF-8");
    assertTrue(saved, saved.contains("&mdash;"));
    assertTrue(saved, saved.contains("mh=nin a)/eide"));

    ArborApplication again = ArborApplication.instantiateNew();
    again.loadText(out.getPath());
    assertEquals(3, again.getArborPanel().getDocument().getElementsByTagName("p").getLength());
    again.close();
  }

  // Add to catalog, then the catalog is saved and loaded back
  @Test
  public void catalogAddSaveAndLoad() throws Exception {
    Catalog catalog = DOMParserWrapper.getCatalog();
    item(app, "F_add_catalog").doClick();
    assertTrue(catalog.isDirty());
    File file = new File(home, "catalog.xml");
    catalog.serialize(file, app);
    assertFalse(catalog.isDirty());
    catalog.clear();
    DOMParserWrapper.loadCatalog(file.getPath(), app);
    String locator = app.getArborPanel().getLocator();
    assertEquals(text.toURI().toURL().toExternalForm(),
                 catalog.translate(locator));
    // the entry box of a file that is not XML, closed with its window, adds nothing
    int size = catalog.size();
    Thread add = new Thread(() -> CommonGUI.addFileToCatalog(new File(home, "page.png"), app.getArborPanel()));
    add.start();
    JDialog box = dialog(TextManager.getMessages().getString("AddCatalogEntry"));
    SwingUtilities.invokeAndWait(() -> ((JTextField) find(box, JTextField.class)).setText("pages/page"));
    close(box);
    add.join(5000);
    assertEquals(size, catalog.size());
  }

  // Terms > Add Selection as Term to > a list makes the selected node a term of that list
  @Test
  public void addTermMenuAddsSelectionToList() throws Exception {
    ArborPanel panel = app.getArborPanel();
    TermManager.newTerms(panel);
    TermTool list = TermManager.get(0);
    panel.setView(new TreePath[] {
      ArborPanel.makePath(panel.getDocument().getElementsByTagName("head").item(0)) });
    JMenu add = (JMenu) menu(app, "Terms").getItem(3);
    SwingUtilities.invokeLater(() -> add.getItem(0).doClick());
    JOptionPane pane = null;
    for (int i = 0; i < 100 && pane == null; i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing())
          pane = (JOptionPane) find((JDialog) w, JOptionPane.class);
    }
    assertNotNull(pane);
    JOptionPane dialog = pane;
    SwingUtilities.invokeAndWait(() -> dialog.setValue(JOptionPane.OK_OPTION));
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals(1, list.getDocument().getElementsByTagName("term").getLength());
    list.setDirty(false);
  }

  // A script in the config dir's scripts/ is a menu item; its result opens in a new window
  @Test
  public void scriptsMenuRunsInstalledScript() throws Exception {
    JMenu scripts = (JMenu) item(app, "X_scripts");
    for (MenuListener l : scripts.getMenuListeners())
      l.menuSelected(new MenuEvent(scripts));
    assertEquals(1, scripts.getItemCount());
    assertEquals("Copy text", scripts.getItem(0).getText());
    List before = ArborApplication.windows();
    scripts.getItem(0).doClick();
    List after = ArborApplication.windows();
    after.removeAll(before);
    ArborApplication result = (ArborApplication) after.get(0);
    assertEquals(3, result.getArborPanel().getDocument().getElementsByTagName("p").getLength());
    result.close();
  }

  // Tag words opens the text with its words in <w> elements
  @Test
  public void tagWordsOpensTaggedText() throws Exception {
    ArborApplication words = clickForWindow("X_tag_words");
    assertTrue(words.getArborPanel().getDocument().getElementsByTagName("w").getLength() >= 20);
    words.close();
  }

  // Preferences are saved to properties.xml and read back at the next start
  @Test
  public void preferencesSavedAndReadBack() throws Exception {
    PropertiesEditor editor = new PropertiesEditor(app);
    ((JTextField) editor.fields.get("fontsize")).setText("15");
    editor.apply();
    editor.dispose();
    assertEquals(15, app.getFontSize());
    String saved = new String(Files.readAllBytes(new File(home, "arboreal/properties.xml").toPath()));
    assertTrue(saved, saved.contains("15"));
    TextManager.readProperties();
    assertEquals(15, TextManager.getProperty("fontsize", 12));
    assertFalse(TextManager.getPropsDirty());
  }

  // Main gives text fields the Ctrl-Q keyboards, where Delete and shortcut keys type
  // nothing and a click ends a Greek composition, and installs the authenticator
  @Test
  public void mainInstallsKeyboardsAndAuthenticator() throws Exception {
    KeyStroke ctrlQ = KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK);
    JTextComponent field = new QChooser(20, true).getTextComponent();
    assertTrue(field.getKeymap().getAction(ctrlQ) instanceof KeyboardHandler.SwitchKeyboardAction);
    for (int i = 0; i < 4; i++) {
      field.getKeymap().getAction(ctrlQ).actionPerformed(new ActionEvent(field, 0, ""));
      field.getKeymap().getDefaultAction().actionPerformed(new ActionEvent(field, 0, "\u007f"));
      field.getKeymap().getDefaultAction()
        .actionPerformed(new ActionEvent(field, 0, "1", ActionEvent.CTRL_MASK));
    }
    assertEquals("", field.getText());
    GreekKeyTypedAction greek = new GreekKeyTypedAction();
    field.addCaretListener(greek);
    SwingUtilities.invokeAndWait(() -> {
      for (String key : new String[] {"a", "\u0001", "/"}) {
        if (key.equals("/")) field.setCaretPosition(0);
        greek.actionPerformed(new ActionEvent(field, 0, key));
      }
    });
    assertEquals("/\u03b1", field.getText());
    assertTrue(Authenticator.getDefault() instanceof ArborAuthenticator);
    // the login dialog closed with its window gives no credentials
    FutureTask<PasswordAuthentication> ask = new FutureTask<>(() -> Authenticator
      .requestPasswordAuthentication("localhost", null, 80, "http", "Texts", "basic"));
    new Thread(ask).start();
    close(dialog("Texts"));
    assertNull(ask.get(5, TimeUnit.SECONDS));
  }

  // A URL typed in the Open box opens a new window; quitting with nothing unsaved asks
  // nothing and keeps the URL history for the next run
  @Test
  public void openFromUrlBoxAndQuitKeepsHistory() throws Exception {
    int before = ArborApplication.windows().size();
    String url = text.toURI().toURL().toExternalForm();
    answer("F_open", "Open...", url);
    for (int i = 0; i < 50 && ArborApplication.windows().size() == before; i++)
      Thread.sleep(100);
    List windows = ArborApplication.windows();
    ArborApplication opened = (ArborApplication) windows.get(windows.size() - 1);
    assertNotNull(opened.getArborPanel().getDocument());

    for (int i = 0; i < TextManager.textCount(); i++)
      if (TextManager.get(i) instanceof ArborPanel)
        ((ArborPanel) TextManager.get(i)).setDirty(false);
    assertTrue(ArborApplication.queryExit());
    String saved = new String(Files.readAllBytes(new File(home, "arboreal/properties.xml").toPath()));
    assertTrue(saved, saved.contains(url));
    opened.close();
  }

  // An arboreal: resource whose root has no children opens, and its tree redraws; one
  // without a folder opens too
  @Test(timeout = 60000)
  public void emptyRootResourceOpens() throws Exception {
    ArborApplication win = ArborApplication.instantiateNew();
    win.loadText("arboreal:skeletons/newcatalog.xml");
    assertEquals("catalog", win.getArborPanel().getDocument().getDocumentElement().getNodeName());
    item(win, "V_tree_view").doClick();
    win.close();
    win = ArborApplication.instantiateNew();
    win.loadText("arboreal:langspec.xml");
    assertEquals("languages", win.getArborPanel().getDocument().getDocumentElement().getNodeName());
    win.close();
  }

  // the URL box history: newest first, no duplicates, bounded, never a null selection
  @Test
  public void chooserHistory() {
    QChooser q = new QChooser(3, false);
    assertEquals("", q.getSelectedItem());
    q.addToHistory("a");
    q.addToHistory("b");
    q.addToHistory("");
    q.addToHistory("a");
    q.addToHistory("c");
    q.addToHistory("d");
    assertEquals(java.util.Arrays.asList("d", "c", "a"), q.getQueue());
    assertEquals("d", q.getSelectedItem());
    assertEquals(3, q.getItemCount());
  }

  // the chooser filter: directories and the extension in any case
  @Test
  public void extensionFilter() {
    ExtensionFileFilter f = new ExtensionFileFilter();
    f.addExtension("xml");
    f.setDescription("XML documents");
    assertTrue(f.accept(home));
    assertTrue(f.accept(new File("a.XML")));
    assertFalse(f.accept(new File("a.xsl")));
    assertFalse(f.accept(new File("xml")));
    assertEquals("XML documents (*.xml)", f.getDescription());
  }
}
