/*
 * Exercises term lists over two small texts with the locators t/one and t/two, and a stub server
 * whose terms directory is where the tests write their lists, so a server load also sees them.
 * TermManager's lists and instance registrations are global and shared by every test. Each test
 * therefore reads instance counts first and asserts differences, which keeps it independent of run
 * order. Dialogs are answered from a watcher thread (answer, answerEach) while the action runs on
 * the test thread.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Highlighter;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Term lists: from a file and from the term server, boxed instances, add, save, seed, view, close. */
public class TermsTest {
  static StubServerProcess server;
  static File dir;
  static ArborPanel one, two;

  @BeforeClass public static void start() throws Exception {
    dir = Files.createTempDirectory("terms").toFile();
    new File(dir, "terms").mkdir();
    server = new StubServerProcess(dir.getPath());
    String base = server.base;
    // one.xml has two w elements in its sentence and two.xml has one; both open in the application
    // at once.
    ArborApplication.main(new String[] {
      write("one.xml", text("t/one", "<w>*ge/lwn</w> kai\\ <w>*ie/rwn</w>")).getPath(),
      write("two.xml", text("t/two", "<w>*ge/lwn</w>")).getPath() });
    TextManager.setProperty("scriptbase", base);
    // The panels are looked up by locator right after the locator table is rebuilt.
    TextManager.buildLocatorHash();
    one = (ArborPanel) TextManager.get("t/one");
    two = (ArborPanel) TextManager.get("t/two");
  }

  @AfterClass public static void stop() { server.process.destroy(); }

  /**
   * A minimal archimedes document: the locator and lang el in info, and the words inside a single
   * s.
   */
  static String text(String locator, String words) {
    return "<archimedes><info><locator>" + locator + "</locator><lang>el</lang></info>"
      + "<text><p><s>" + words + "</s></p></text></archimedes>";
  }

  static File write(String name, String xml) throws Exception {
    File f = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(f)) { out.write(xml.getBytes("UTF-8")); }
    return f;
  }

  /**
   * The i-th w element, 1-based as in XPath, through the panel's query table.
   */
  static Node w(ArborPanel text, int i) { return text.getQueryTable().query("//w[" + i + "]"); }

  /**
   * One term with a single instance whose xlink:href is locator#XPointer of the node. The stub
   * server keeps an instance only when its href starts with the asked locator and #.
   */
  static String term(String type, String name, ArborPanel text, Node node) {
    return "<term type=\"" + type + "\"><language>el</language><name>" + name + "</name><instance xlink:href=\""
      + text.getLocator() + "#" + text.getQueryTable().makeXPTR(node) + "\"/></term>";
  }

  /**
   * Declares the xlink prefix that the instance attributes use.
   */
  static String termlist(String terms) {
    return "<termlist xmlns:xlink=\"http://www.w3.org/1999/xlink\">" + terms + "</termlist>";
  }

  static int count(Node n, String locator) {
    List l = TermManager.getInstancesForNode(n, locator);
    // Having no list registered for the node and locator counts as zero.
    return l == null ? 0 : l.size();
  }

  static TermTool last() { return TermManager.get(TermManager.size() - 1); }

  /**
   * Has no bound, so the tool must be one of TermManager's lists.
   */
  static int indexOf(TermTool tool) {
    for (int i = 0; ; i++) if (TermManager.get(i) == tool) return i;
  }

  /**
   * Depth-first, including c itself; returns the first match, or null when there is none.
   */
  static <T> T find(Class<T> type, Component c) {
    if (type.isInstance(c)) return type.cast(c);
    if (c instanceof Container)
      for (Component child : ((Container) c).getComponents()) {
        T t = find(type, child);
        if (t != null) return t;
      }
    return null;
  }

  /** Runs action; the option pane it opens gets prepare run on it, then is answered with value. */
  static void answer(Object value, Consumer<JOptionPane> prepare, Runnable action) throws Exception {
    // Polls up to 200 times, 100 ms apart, for any showing JDialog that holds a JOptionPane. It
    // answers that one dialog and then stops.
    Thread t = new Thread(() -> {
      for (int i = 0; i < 200; i++) {
        for (Window w : Window.getWindows()) {
          JOptionPane p = w instanceof JDialog && w.isShowing() ? find(JOptionPane.class, w) : null;
          if (p != null) {
            // prepare and setValue both run on the event thread, after the dialog's components
            // exist.
            SwingUtilities.invokeLater(() -> { prepare.accept(p); p.setValue(value); });
            return;
          }
        }
        try { Thread.sleep(100); } catch (InterruptedException e) { return; }
      }
    });
    t.start();
    // The action runs on this thread; join then waits for the watcher, which gives up silently
    // after about twenty seconds if no dialog appeared.
    action.run();
    t.join();
  }

  /** Runs action; each dialog it opens in turn gets the next value, or is cancelled if a file chooser. */
  static void answerEach(Runnable action, Object... values) throws Exception {
    List<Window> done = new ArrayList<>();
    Thread t = new Thread(() -> {
      // Stops once every value is used, or after about thirty seconds.
      for (int i = 0; i < 300 && done.size() < values.length; i++) {
        for (Window w : Window.getWindows())
          if (w instanceof JDialog && w.isShowing() && !done.contains(w)) {
            JOptionPane p = find(JOptionPane.class, w);
            Object v = values[done.size()];
            // A dialog without an option pane is taken to hold a file chooser and is cancelled;
            // its value is not used.
            SwingUtilities.invokeLater(() -> { if (p != null) p.setValue(v); else find(JFileChooser.class, w).cancelSelection(); });
            done.add(w);
          }
        try { Thread.sleep(100); } catch (InterruptedException e) { return; }
      }
    });
    t.start();
    action.run();
    t.join();
  }

  /** Loads from a file and from the server; each instance is boxed in its list's colour, per text. */
  @Test public void loadFromFileAndServer() throws Exception {
    // Three terms: a person in one's first w, the same person in two's only w, and a place in
    // one's second w.
    File list = write("terms/list.xml", termlist(term("person", "*ge/lwn", one, w(one, 1))
      + term("person", "*ge/lwn", two, w(two, 1)) + term("place", "*ie/rwn", one, w(one, 2))));
    int onW1 = count(w(one, 1), "t/one"), onW2 = count(w(one, 2), "t/one"), onTwo = count(w(two, 1), "t/two");
    TermManager.loadTerms(one, list.toURI().toURL(), false);
    TermTool file = last();
    assertEquals("list.xml", file.describe());
    // The instance added after the onW1 existing ones on one's first w belongs to the list just
    // loaded.
    assertSame(file, TermManager.getOwnerForInstance((Node) TermManager.getInstancesForNode(w(one, 1), "t/one").get(onW1)));
    assertEquals(onTwo + 1, count(w(two, 1), "t/two"));
    // Instances are kept per locator, so one's node has nothing under t/two.
    assertNull(TermManager.getInstancesForNode(w(one, 1), "t/two"));

    // Showing w1's parent renders the word. The loop then waits up to ten seconds for a box
    // highlight in the list's colour, colors.term plus its colour id.
    one.setView(new TreePath[] { ArborPanel.makePath(w(one, 1).getParentNode()) });
    boolean boxed = false;
    for (int i = 0; i < 100 && !boxed; i++) {
      Thread.sleep(100);
      for (Highlighter.Highlight h : one.getContent().getHighlighter().getHighlights())
        boxed |= h.getPainter() instanceof BoxHighlightPainter && ((BoxHighlightPainter) h.getPainter()).color
          .equals(ContentRenderPane.getColor("colors.term" + file.getColorID()));
    }
    assertTrue("instance boxed in colors.term" + file.getColorID(), boxed);

    // The server dialog picks the text from its combo box and unticks place, so only person terms
    // are asked for. The server scans terms/, finds list.xml and returns its one person term with
    // one's instance.
    answer(JOptionPane.OK_OPTION, p -> {
      find(JComboBox.class, p).setSelectedItem(TextManager.describeDoc(one));
      for (Component c : ((Container) find(JCheckBox.class, p).getParent()).getComponents())
        if (((JCheckBox) c).getText().equals("place")) ((JCheckBox) c).setSelected(false);
    }, () -> TermManager.loadTermsFromServer(one));
    TermTool fromServer = last();
    assertNotSame(file, fromServer);
    assertNull(fromServer.getTermURL());
    assertEquals("server: t/one", fromServer.describe());
    assertEquals(1, fromServer.getDocument().getElementsByTagName("term").getLength());
    // The first w now has one instance from the file list and one from the server list, while the
    // second w gained only the file's place instance.
    assertEquals(onW1 + 2, count(w(one, 1), "t/one"));
    assertSame(fromServer, TermManager.getOwnerForInstance((Node) TermManager.getInstancesForNode(w(one, 1), "t/one").get(onW1 + 1)));
    assertEquals(onW2 + 1, count(w(one, 2), "t/one"));   // the place term was not asked for

    // Closing the dialog's window and pressing OK with no text selected must both leave the count
    // of lists unchanged.
    int lists = TermManager.size();   // the dialog closed, or OK with no text chosen, loads nothing
    answer(null, p -> { Window d = SwingUtilities.getWindowAncestor(p); d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)); },
      () -> TermManager.loadTermsFromServer(one));
    answer(JOptionPane.OK_OPTION, p -> find(JComboBox.class, p).setSelectedIndex(-1), () -> TermManager.loadTermsFromServer(one));
    assertEquals(lists, TermManager.size());
  }

  /** A new list: add a term, save, reopen, seed, view; closing the unsaved list asks and drops its instances. */
  @Test public void addSaveReopenSeedViewClose() throws Exception {
    int onW2 = count(w(one, 2), "t/one"), onTwo = count(w(two, 1), "t/two");
    ActionListener none = e -> { };
    // Items of this menu carry the action command prefix plus the list's index, as the assertion
    // below checks for the new list.
    JMenu addTo = TermManager.getTermMenu(none, "T_add_term", "to!");
    TermManager.newTerms(one);
    TermTool list = last();
    assertEquals("to!" + indexOf(list), addTo.getItem(indexOf(list)).getActionCommand());
    TermManager.freeMenuResources(none);
    // Viewing the second w makes it the word addTerm uses; the term dialog is accepted unchanged,
    // and the name is the word's own text.
    one.setView(new TreePath[] { ArborPanel.makePath(w(one, 2)) });
    answer(JOptionPane.OK_OPTION, p -> { }, () -> list.addTerm(one));
    assertTrue(list.isDirty());
    Element term = (Element) list.getDocument().getElementsByTagName("term").item(0);
    assertEquals("*ie/rwn", term.getElementsByTagName("name").item(0).getFirstChild().getNodeValue());
    assertSame(list, TermManager.getOwnerForInstance((Node) TermManager.getInstancesForNode(w(one, 2), "t/one").get(onW2)));
    // closing it: Yes to saving, Save As, then the file chooser cancelled; the list stays open
    answerEach(() -> TermManager.closeTerms(indexOf(list), TextManager.getMessages()),
      JOptionPane.YES_OPTION, TextManager.getMessages().getString("SaveAs"), null);
    assertSame(list, last());

    File saved = new File(dir, "saved.xml");
    // Serializing clears the dirty flag, and the list is then described by its file name.
    list.serialize(saved);
    assertFalse(list.isDirty());
    assertEquals("saved.xml", list.describe());
    // Reloading the saved file registers the second w's instance once more, so it now has two more
    // instances than at the start.
    TermManager.loadTerms(one, saved.toURI().toURL(), false);
    TermTool back = last();
    assertEquals(saved, back.getSaveFile());
    assertEquals(onW2 + 2, count(w(one, 2), "t/one"));

    File seed = write("seed.xml", termlist(term("person", "*ge/lwn", two, w(two, 1)) + term("place", "*ie/rwn", one, w(one, 1))));
    // After seeding from a URI, the list is dirty, holds two term elements and owns the new
    // instance on two's w.
    back.seedTermList(seed.toURI().toString());
    assertTrue(back.isDirty());
    assertEquals(2, back.getDocument().getElementsByTagName("term").getLength());
    assertSame(back, TermManager.getOwnerForInstance((Node) TermManager.getInstancesForNode(w(two, 1), "t/two").get(onTwo)));

    // Viewing opens the list's document as a text, added last in TextManager.
    back.view();
    int texts = TextManager.textCount();
    assertSame(back.getDocument(), TextManager.get(texts - 1).getDocument());

    // Answering No to saving closes the list and drops its instances. The first new list still
    // holds one on the second w, and the viewed document is closed too.
    answer(JOptionPane.NO_OPTION, p -> { }, () -> TermManager.closeTerms(indexOf(back), TextManager.getMessages()));
    assertEquals(onTwo, count(w(two, 1), "t/two"));
    assertEquals(onW2 + 1, count(w(one, 2), "t/one"));
    assertEquals(texts - 1, TextManager.textCount());
  }

  /** Each new list takes the next of the ten term colours; the eleventh wraps to the first's. */
  @Test public void coloursCycleThroughTen() {
    int first = TermManager.size();
    Set ids = new HashSet();
    // Eleven new lists: every colour id lies in 1..10, ten distinct ids appear, and the eleventh
    // matches the first of them.
    for (int i = 0; i < 11; i++) {
      TermManager.newTerms(one);
      ids.add(last().getColorID());
      assertTrue(last().getColorID() >= 1 && last().getColorID() <= 10);
    }
    assertEquals(10, ids.size());
    assertEquals(TermManager.get(first).getColorID(), last().getColorID());
    // Closes the new lists one by one at the same index, since each close shifts the rest down.
    while (TermManager.size() > first)
      TermManager.closeTerms(first, TextManager.getMessages());
  }
}
