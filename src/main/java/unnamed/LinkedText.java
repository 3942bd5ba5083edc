package unnamed;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;

/**
 * A text reached through a link, shown in its own ContentFrame. Making one has no side effects:
 * it is neither registered nor shown.
 */
public class LinkedText implements ContentOwner
{
  private ArborPanel panel;
  private Document doc;
  private DocSpec spec;
  private ContentRenderPane content;
  private QueryTable qTable;
  private URL docBase;
  private String xmlFilename;
  private String mainLang;
  private String author;
  private String title;
  private String locator;

  public LinkedText(ArborPanel panel, Document doc, URL url)
  {
    this.panel = panel;
    this.doc = doc;
    String s = url.toExternalForm();
    xmlFilename = s.substring(s.lastIndexOf('/') + 1);
    try { docBase = new URL(s.substring(0, s.lastIndexOf('/') + 1)); }
    catch (MalformedURLException e) { docBase = url; }

    // as ArborPanel.getMetadata
    spec    = DocSpecManager.getDocSpec(doc);
    author  = DocSpec.applyXPath(doc, spec.getQAuthor(),  "");
    title   = DocSpec.applyXPath(doc, spec.getQTitle(),   "");
    locator = DocSpec.applyXPath(doc, spec.getQLocator(), xmlFilename);
    mainLang = DocSpec.applyXPath(doc, spec.getQLang(),
                                  TextManager.getProperty ("defaultlang", "en"));
    mainLang = DocSpec.resolveLang(mainLang);
  }

  public void setContent(ContentRenderPane content)
  {
    this.content = content;
  }

  public ContentRenderPane getContent()
  {
    return content;
  }

  public ArborPanel getArborPanel()
  {
    return panel;
  }

  public Document getDocument()
  {
    return doc;
  }

  public URL getDocBase()
  {
    return docBase;
  }

  public URL getScriptBase()
  {
    return panel.getScriptBase();
  }

  public String getLanguage()
  {
    return mainLang;
  }

  public String getLocator()
  {
    return locator;
  }

  public String getAuthor()
  {
    return author;
  }

  public String getTitle()
  {
    return title;
  }

  public String getXMLFilename()
  {
    return xmlFilename;
  }

  public File getSaveFile()
  {
    return null;
  }

  public boolean isDirty()
  {
    return false;
  }

  public UndoState getUndoState()
  {
    return null;
  }

  /**
   * Built on first use, after the document is normalized as a master text is, so that pointers
   * made in a master window find the same nodes here.
   */
  public QueryTable getQueryTable()
  {
    if (qTable == null)
    {
      new EntityHelper(doc, spec).normalize();
      qTable = new QueryTable(doc.getDocumentElement(), spec);
    }
    return qTable;
  }

  public String toString()
  {
    return "LinkedText(locator = '" + locator + "')";
  }
}
