package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * What is needed to take back the last committed edit of a text: the links dropped into it
 * (ContentRenderPane.dropInLinks), each edit as {text node, the part split off it or null,
 * the link elements inserted between them}.
 */
public class UndoState
{
  private List edits;

  public UndoState(List edits)
  {
    this.edits = edits;
  }

  /**
   * Takes the edits back, last first, and returns the node that now stands for each node
   * removed: the text node for its split-off part, the parent for a link.
   */
  public Map undo()
  {
    Map remapping = new HashMap();
    for (int i = edits.size() - 1; i >= 0; i--)
    {
      Node[] edit = (Node[])edits.get(i);
      Node parent = edit[0].getParentNode();
      for (int j = 2; j < edit.length; j++)
      {
        parent.removeChild(edit[j]);
        remapping.put(edit[j], parent);
      }
      if (edit[1] != null)
      {
        ((Text)edit[0]).appendData(((Text)edit[1]).getData());
        parent.removeChild(edit[1]);
        remapping.put(edit[1], edit[0]);
      }
    }
    return remapping;
  }
}
