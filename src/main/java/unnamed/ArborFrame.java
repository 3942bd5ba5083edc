/*
 * A JFrame that tries to set its window icon from a classpath resource; any failure while loading
 * it is swallowed, so the frame still opens without an icon.
 */
package unnamed;

import java.awt.Toolkit;

import javax.swing.JFrame;

public class ArborFrame extends JFrame {
  static final String ARBOREAL_ICON = "icons/arboreal.gif";

  public ArborFrame() {
    try {
      // The relative path is resolved against this class's package.
      setIconImage(Toolkit.getDefaultToolkit().getImage(
                                                        getClass().getResource(ARBOREAL_ICON)));
    } catch (Throwable e) {
      /* ARBOREAL_ICON was not found */
    }
  }

  public ArborFrame(String title) {
    super(title);
    try {
      setIconImage(Toolkit.getDefaultToolkit().getImage(
                                                        getClass().getResource(ARBOREAL_ICON)));
    } catch (Throwable e) {
      /* ARBOREAL_ICON was not found */
    }
    
  }
}
