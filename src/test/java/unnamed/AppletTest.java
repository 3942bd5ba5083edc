/*
 * Starts the applet through the AppletHost class's main with a page on the stub server and an
 * xmlFile parameter, then finds the applet's panel among the open frames. It shows the first text
 * element and checks that the content pane holds word tags. Ctrl-T typed in the tree must then
 * remove them. text() waits for rendering before each check.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Test;
import org.w3c.dom.Node;

/** The applet as examples/AppletHost.java hosts it, with its page and text on the stub server. */
public class AppletTest {
  /**
   * Sleeps 300 ms so a render just asked for has begun, then polls isBusy at most 100 times at 50
   * ms. It reads the pane on the event thread; a pane still busy after that gives whatever it
   * holds.
   */
  static String text(ContentRenderPane c) throws Exception {
    Thread.sleep(300);
    for (int i = 0; i < 100 && c.isBusy(); i++) Thread.sleep(50);
    String[] s = new String[1];
    SwingUtilities.invokeAndWait(() -> s[0] = c.getText());
    return s[0];
  }

  @Test public void showsTheTextNamedByXmlFileAndCtrlTTogglesTags() throws Exception {
    StubServerProcess server = new StubServerProcess("stubs/data");
    try {
      String page = server.base + "applet.html";
      SwingUtilities.invokeAndWait(() -> {
        try {
          Class.forName("AppletHost").getMethod("main", String[].class)
            .invoke(null, (Object) new String[] { page, "xmlFile=texts/arenarius.xml" });
        } catch (Exception e) { throw new RuntimeException(e); }
      });
      // Keeps the last matching frame; with none, panel stays null and getTree throws.
      ArborPanel panel = null;
      for (Frame f : Frame.getFrames())
        if (f instanceof JFrame && ((JFrame)f).getContentPane().getComponent(0) instanceof ArborApplet)
          panel = ((ArborApplet)((JFrame)f).getContentPane().getComponent(0)).getArborPanel();
      // The lambda needs an effectively final copy, since panel is reassigned in the loop.
      ArborPanel shown = panel;
      JTree tree = panel.getTree();
      Node text = panel.getDocument().getDocumentElement().getElementsByTagName("text").item(0);
      SwingUtilities.invokeAndWait(() -> shown.setView(new TreePath[] { ArborPanel.makePath(text) }));
      assertTrue(text(panel.getContent()).contains("τινες, βασιλεῦ <w>"));
      // Ctrl-T typed in the tree reaches the applet's keys
      SwingUtilities.invokeAndWait(() -> tree.dispatchEvent(new KeyEvent(tree, KeyEvent.KEY_PRESSED, 0,
          KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_T, (char)('t' - 'a' + 1))));
      String untagged = text(panel.getContent());
      assertTrue(untagged.contains("τινες") && !untagged.contains("<w>"));
      // The expected words come from the el language's own filter, so the check follows whatever
      // that filter makes of this input.
      assertTrue(untagged, untagged.contains(LanguageManager.getLanguageByID("el").filter("plh/qei. le/gw")));
    } finally { server.process.destroy(); }
  }
}
