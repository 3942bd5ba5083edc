package unnamed;

import java.io.File;
import java.net.URL;

import org.w3c.dom.Document;

/**
 * A text whose content is rendered in a ContentRenderPane: the master text of an ArborPanel,
 * a parallel (slave) text, or a linked text.
 */
public interface ContentOwner
{
  public ContentRenderPane getContent();
  public ArborPanel getArborPanel();
  public Document getDocument();
  public URL getDocBase();
  public URL getScriptBase();
  public String getLanguage();
  public String getLocator();
  public String getAuthor();
  public String getTitle();
  public String getXMLFilename();
  public File getSaveFile();
  public boolean isDirty();
  public UndoState getUndoState();
  public QueryTable getQueryTable();
}
