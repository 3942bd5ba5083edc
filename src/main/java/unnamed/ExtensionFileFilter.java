/*
 * Accepts directories and files whose lowercased name ends in a dot plus one of the registered
 * extensions, and labels itself with the description followed by the extension patterns.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that accepts directories and files with one of the given extensions.
 */
public class ExtensionFileFilter extends FileFilter {
  private List extensions = new ArrayList();
  private String description = "";

  public ExtensionFileFilter() {
  }

  /**
   * ext comes without the dot, such as "xml".
   */
  public void addExtension(String ext) {
    if (ext != null)
      extensions.add(ext.toLowerCase());
  }

  public void setDescription(String d) {
    description = d;
  }

  public boolean accept(File f) {
    if (f.isDirectory())
      return true;
    // Both sides are lowercased, so "A.XML" matches "xml"; a name equal to the bare extension,
    // with no dot, does not match.
    String name = f.getName().toLowerCase();
    for (Iterator i = extensions.iterator(); i.hasNext();) {
      if (name.endsWith("." + i.next()))
        return true;
    }
    return false;
  }

  public String getDescription() {
    // With description "XML" and extensions xml and xsl this gives "XML (*.xml, *.xsl)"; with no
    // extensions it gives "XML ()".
    StringBuffer sb = new StringBuffer(description).append(" (");
    for (Iterator i = extensions.iterator(); i.hasNext();) {
      sb.append("*.").append(i.next());
      if (i.hasNext())
        sb.append(", ");
    }
    return sb.append(")").toString();
  }
}
