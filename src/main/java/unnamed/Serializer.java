package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;

/**
 * Writes DOM documents to disk or streams, in UTF-8. Texts go through CustomXMLSerializer, or
 * EntitizedXMLSerializer when serialize.entitize is on; the serialize.* settings are read at each
 * call, never in the constructor (XMLProperties builds one while the settings are being read).
 */
public class Serializer {
  private ArborPanel panel;

  public Serializer(ArborPanel panel) {
    this.panel = panel;
  }

  /**
   * Writes a text. Only the panel's own document is entitized, since a slave text's entities
   * differ from the master's. A lineWidth of 0 never wraps.
   */
  public void serialize(ContentOwner owner, File file, int lineWidth) throws IOException {
    Document doc = owner.getDocument();
    int indent = TextManager.getProperty("serialize.indent", 2);
    OutputFormat format = format(doc, lineWidth, indent > 0);
    format.setIndent(indent);
    XMLSerializer ser;
    if (TextManager.testProperty("serialize.entitize") && panel != null && owner == panel)
      ser = new EntitizedXMLSerializer(format, panel.getEntityHelper());
    else
      ser = new CustomXMLSerializer(format);
    Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    if (indent > 0 && TextManager.testProperty("serialize.tabs")) {
      // The indenting printer writes its indentation, and nothing else, one space at a time:
      // with an indent of 1, each level becomes one tab.
      format.setIndent(1);
      out = new FilterWriter(out) {
        public void write(int c) throws IOException {
          super.write(c == ' ' ? '\t' : c);
        }
      };
    }
    try {
      ser.setOutputCharStream(out);
      ser.serialize(doc);
    } finally {
      out.close();
    }
  }

  /** Writes a document that is not a text (catalog), indented per serialize.indent. */
  public void serialize(Document doc, File file) throws IOException {
    int indent = TextManager.getProperty("serialize.indent", 2);
    OutputFormat format = format(doc, 0, indent > 0);
    format.setIndent(indent);
    OutputStream out = new FileOutputStream(file);
    try {
      new XMLSerializer(out, format).serialize(doc);
    } finally {
      out.close();
    }
  }

  public void serialize(Document doc, OutputStream out, int lineWidth, boolean indenting)
    throws IOException {
    new XMLSerializer(out, format(doc, lineWidth, indenting)).serialize(doc);
  }

  public void serialize(Document doc, Writer out, int lineWidth, boolean indenting)
    throws IOException {
    new XMLSerializer(out, format(doc, lineWidth, indenting)).serialize(doc);
  }

  private OutputFormat format(Document doc, int lineWidth, boolean indenting) {
    OutputFormat format = new OutputFormat(doc, "UTF-8", indenting);
    format.setLineWidth(lineWidth);
    return format;
  }
}
