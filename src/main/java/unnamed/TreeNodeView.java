package unnamed;

import javax.swing.tree.TreePath;

/**
 * A tree path of an ArborPanel, to be shown there.
 */
public class TreeNodeView
{
  private ArborPanel panel;
  private TreePath path;

  public TreeNodeView(ArborPanel panel, TreePath path)
  {
    this.panel = panel;
    this.path = path;
  }
}
