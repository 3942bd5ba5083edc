package unnamed;

import java.net.URL;

/**
 * The host of an ArborPanel: the applet, a desktop window or a command-line tool.
 */
public interface ArborAgent {
  public void showURL(URL url, String target);
  public void setTitleDesc(String desc);
  public ArborPanel getArborPanel();
  /**
   * flags is one of ArborPanel.DEBUG, INFO or WARN.
   */
  public void status(String msg, int flags);
}
