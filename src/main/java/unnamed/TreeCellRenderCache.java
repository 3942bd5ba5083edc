package unnamed;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * The labels DOMTreeCellRenderer made for the tree's nodes.
 */
public class TreeCellRenderCache
{
  private Map cache = new HashMap();

  public String get(Node n)
  {
    return (String)cache.get(n);
  }

  public void put(Node n, String s)
  {
    cache.put(n, s);
  }

  public void flush()
  {
    cache.clear();
  }
}
