/*
 * Opens a URL in the system browser through java.awt.Desktop when it supports browsing. Otherwise
 * it runs a command chosen from os.name. Every failure reaches the caller as an IOException.
 */
package unnamed;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

/**
 * Opens a URL in the system's web browser.
 */
public class BrowserLauncher {
  public static void openURL(String url) throws IOException {
    try {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(new URI(url));
        return;
      }
      String os = System.getProperty("os.name").toLowerCase();
      String[] cmd;
      if (os.startsWith("windows"))
        cmd = new String[] {"rundll32", "url.dll,FileProtocolHandler", url};
      else if (os.startsWith("mac"))
        cmd = new String[] {"open", url};
      else
        cmd = new String[] {"xdg-open", url};
      Runtime.getRuntime().exec(cmd);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      // Other failures, such as a URISyntaxException from a malformed URL, are wrapped so callers
      // handle one exception type.
      throw new IOException(e.toString());
    }
  }
}
