package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects name-value pairs from the processing instructions of an XSL script, either as
 * <code>&lt;?menu-item-name Word list?&gt;</code> (target = name, data = value) or as
 * pseudo-attributes <code>name="value"</code> in the data of any processing instruction.
 */
public class ArborPIHandler extends DefaultHandler {
  private static final Pattern PSEUDO_ATTR =
    Pattern.compile("([\\w.:-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)')");
  private Map props = new HashMap();

  public void processingInstruction(String target, String data) {
    props.put(target, data.trim());
    Matcher m = PSEUDO_ATTR.matcher(data);
    while (m.find()) {
      props.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(4));
    }
  }

  /** The value of the named instruction, or null when the script has none. */
  public String getProperty(String name) {
    return (String)props.get(name);
  }
}
