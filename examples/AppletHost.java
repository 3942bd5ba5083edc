/*
 * Runs ArborApplet in a plain Swing window, outside any browser. The first argument becomes the
 * document base and the code base, and later name=value arguments become applet parameters. One
 * dynamic proxy answers as both the applet's stub and its context.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JFrame;
import unnamed.ArborApplet;
import unnamed.BrowserLauncher;

/**
 * Does the browser's part for ArborApplet: the page's document base, the parameters, showDocument.
 * java -cp <classpath> examples/AppletHost.java <page-url> xmlFile=<path> [name=value ...]
 */
public class AppletHost {
  public static void main(String[] args) throws Exception {
    URL base = new URL(args[0]);
    Map<String, String> params = new HashMap<>();
    // Splitting with limit 2 keeps any later '=' in the value, so a=b=c maps a to b=c. An argument
    // without '=' throws.
    for (int i = 1; i < args.length; i++) params.put(args[i].split("=", 2)[0], args[i].split("=", 2)[1]);
    Object browser = Proxy.newProxyInstance(AppletHost.class.getClassLoader(),
        new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, m, a) -> switch (m.getName()) {
          case "getDocumentBase", "getCodeBase" -> base;
          case "getParameter" -> params.get(a[0]);
          // The proxy implements both interfaces, so it serves as its own context.
          case "getAppletContext" -> proxy;
          case "isActive" -> true;
          case "showDocument" -> { BrowserLauncher.openURL(a[0].toString()); yield null; }
          case "showStatus" -> { System.out.println(a[0]); yield null; }
          default -> null;
        });
    ArborApplet applet = new ArborApplet();
    applet.setStub((AppletStub) browser);
    JFrame frame = new JFrame(params.get("xmlFile"));
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.add(applet);
    frame.setSize(900, 700);
    frame.setVisible(true);
    applet.init();
    applet.start();
    frame.validate();
  }
}
