package unnamed;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Node;

/**
 * The applet (P2) hosted as examples/AppletHost.java hosts it: document base, parameters, init/start,
 * its Ctrl keys handed to its key listener.
 */
public class AppletTest {
  static ArborApplet applet;
  static ArborPanel panel;

  @BeforeClass public static void start() throws Exception {
    File data = new File("stubs/data").getAbsoluteFile();
    URL base = data.toURI().toURL();
    Map<String, String> params = Map.of("xmlFile", new File(data, "texts/arenarius.xml").getPath(),
                                        "catalog", new File(data, "catalog.xml").toURI().toString());
    Object browser = Proxy.newProxyInstance(AppletTest.class.getClassLoader(),
        new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, m, a) -> switch (m.getName()) {
          case "getDocumentBase", "getCodeBase" -> base;
          case "getParameter" -> params.get(a[0]);
          case "getAppletContext" -> proxy;
          case "isActive" -> true;
          default -> null;
        });
    SwingUtilities.invokeAndWait(() -> {
      applet = new ArborApplet();
      applet.setStub((AppletStub) browser);
      JFrame frame = new JFrame("applet");
      frame.add(applet);
      frame.setSize(900, 700);
      frame.setVisible(true);
      applet.init();
      applet.start();
      frame.validate();
      panel = applet.getArborPanel();
      Node text = panel.getDocument().getDocumentElement().getElementsByTagName("text").item(0);
      panel.setView(new TreePath[] { ArborPanel.makePath(text) });
    });
  }

  static void ctrl(char letter) {
    KeyEvent e = new KeyEvent(applet, KeyEvent.KEY_PRESSED, 0, KeyEvent.CTRL_DOWN_MASK,
                              KeyEvent.VK_A + letter - 'a', (char)(letter - 'a' + 1));
    for (KeyListener l : applet.getKeyListeners()) l.keyPressed(e);
  }

  static String text(ContentRenderPane c) throws Exception {
    Thread.sleep(300);
    for (int i = 0; i < 100 && c.isBusy(); i++) Thread.sleep(50);
    String[] s = new String[1];
    SwingUtilities.invokeAndWait(() -> s[0] = c.getText());
    return s[0];
  }

  @Test public void showsTheTextNamedByXmlFileAndCtrlKeysAct() throws Exception {
    assertEquals("sample/arenarius", panel.getLocator());
    assertTrue(text(panel.getContent()).contains("τινες, βασιλεῦ <w>"));
    SwingUtilities.invokeAndWait(() -> ctrl('s')); // <text> and all below it
    assertEquals(6, panel.getTree().getSelectionCount());
    SwingUtilities.invokeAndWait(() -> ctrl('t'));
    String shown = text(panel.getContent());
    assertTrue(shown.contains("τινες") && !shown.contains("<w>"));
  }

  @Test public void ctrlEOpensTheParallelTextNamedInTheCatalogParameter() throws Exception {
    SwingUtilities.invokeLater(() -> ctrl('e'));
    JOptionPane choice = null;
    for (int i = 0; i < 100 && choice == null; i++) {
      Thread.sleep(100);
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing())
          choice = (JOptionPane)((JDialog)w).getContentPane().getComponent(0);
    }
    JOptionPane dialog = choice;
    SwingUtilities.invokeAndWait(() -> dialog.setValue(JOptionPane.OK_OPTION));
    Thread.sleep(300);
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals(1, panel.getSlaves().size());
    assertTrue(text(((SlaveText)panel.getSlaves().get(0)).getContent()).contains("King Gelon"));
  }
}
