package unnamed;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * Keeps the open top-level frames and the Window menu of each frame's menu bar.
 */
public class WindowManager {
  private List windows = new ArrayList();
  /** menu bar to its Window menu, refilled in place */
  private Map menus = new LinkedHashMap();

  public WindowManager() {
  }

  public List getWindows() {
    return new ArrayList(windows);
  }

  public void addWindow(JFrame f) {
    if (!windows.contains(f))
      windows.add(f);
    rebuildMenus();
  }

  /**
   * Forgets the frame and disposes it.
   */
  public void removeWindow(JFrame f) {
    windows.remove(f);
    if (f instanceof ContentUpdateListener)
      TextManager.unregisterContentUpdateListener((ContentUpdateListener) f);
    f.dispose();
    rebuildMenus();
  }

  /**
   * pos is the index the menu gets in bar.
   */
  public JMenu getWindowMenu(JMenuBar bar, int pos) {
    JMenu menu = ArborApplication.newMenu("Window");
    menus.put(bar, menu);
    fillMenu(bar, menu);
    return menu;
  }

  private void fillMenu(JMenuBar bar, JMenu menu) {
    menu.removeAll();
    for (Iterator i = windows.iterator(); i.hasNext();) {
      final JFrame f = (JFrame) i.next();
      JCheckBoxMenuItem item = new JCheckBoxMenuItem(f.getTitle(), f.getJMenuBar() == bar);
      item.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          f.setVisible(true);
          if ((f.getExtendedState() & Frame.ICONIFIED) != 0)
            f.setExtendedState(Frame.NORMAL);
          f.toFront();
          f.requestFocus();
        }
      });
      menu.add(item);
    }
  }

  public void rebuildMenus() {
    for (Iterator i = menus.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      fillMenu((JMenuBar) e.getKey(), (JMenu) e.getValue());
    }
  }

  /**
   * Forgets the bar's Window menu and the term sub-menus inside its menus.
   */
  public void freeMenuResources(JMenuBar bar) {
    menus.remove(bar);
    for (int i = 0; i < bar.getMenuCount(); i++) {
      TermManager.freeMenuResources(bar.getMenu(i));
    }
  }

  /**
   * A new master text was loaded somewhere: only the titles may have changed.
   */
  public void changeMasterText() {
    rebuildMenus();
  }

  public void removeAllFramesOwnedBy(ContentOwner owner) {
    for (Iterator i = new ArrayList(windows).iterator(); i.hasNext();) {
      Object f = i.next();
      if (f instanceof ContentFrame && ((ContentFrame) f).getContentOwner() == owner)
        ((ContentFrame) f).close();
    }
  }
}
