import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import unnamed.ArborApplet;
import unnamed.BrowserLauncher;

/**
 * Does the browser's part for ArborApplet: document base, parameters, showDocument.
 * java -cp <classpath> examples/AppletHost.java <docbase-url> <xmlFile> [name=value ...]
 */
public class AppletHost {
  public static void main(String[] args) throws Exception {
    URL base = new URL(args[0]);
    Map<String, String> params = new HashMap<>(Map.of("xmlFile", args[1]));
    for (int i = 2; i < args.length; i++) params.put(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
    Object browser = Proxy.newProxyInstance(AppletHost.class.getClassLoader(),
        new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, m, a) -> switch (m.getName()) {
          case "getDocumentBase", "getCodeBase" -> base;
          case "getParameter" -> params.get(a[0]);
          case "getAppletContext" -> proxy;
          case "isActive" -> true;
          case "showDocument" -> { BrowserLauncher.openURL(a[0].toString()); yield null; }
          case "showStatus" -> { System.out.println(a[0]); yield null; }
          default -> null;
        });
    ArborApplet applet = new ArborApplet();
    applet.setStub((AppletStub) browser);
    JFrame frame = new JFrame(args[1]);
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.add(applet);
    frame.setSize(900, 700);
    frame.setVisible(true);
    applet.init();
    applet.start();
    frame.validate();
    applet.requestFocus();
    // The applet listens for its Ctrl keys itself: hand it the Ctrl letters typed anywhere inside it,
    // in place of the inner components' own (the tree's Ctrl-C would copy links, not the text).
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
      boolean mine = e.getID() == KeyEvent.KEY_PRESSED && e.isControlDown() && e.getComponent() != applet
          && e.getKeyCode() >= KeyEvent.VK_A && e.getKeyCode() <= KeyEvent.VK_Z
          && SwingUtilities.isDescendingFrom(e.getComponent(), applet);
      if (mine)
        for (KeyListener l : applet.getKeyListeners()) l.keyPressed(e);
      return mine;
    });
  }
}
