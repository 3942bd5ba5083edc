package unnamed;

import java.awt.Component;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One loaded term list with its colour. A term list is a document
 * <pre>
 * &lt;termlist xmlns:xlink="http://www.w3.org/1999/xlink"&gt;
 *   &lt;term type="person"&gt;
 *     &lt;language&gt;el&lt;/language&gt;
 *     &lt;name&gt;*)arximh/dhs&lt;/name&gt;
 *     &lt;instance xlink:href="LOCATOR#XPTR"/&gt; ...
 *   &lt;/term&gt; ...
 * &lt;/termlist&gt;
 * </pre>
 * Each instance points at the node of a text that the term names; the type is one of TYPES.
 */
public class TermTool
{
  /** The term types; bit i of the type mask stands for TYPES[i]. */
  static final String[] TYPES = { "person", "place", "work", "technical" };

  private int colorID;
  private URL termURL;
  private String locator;
  private Document doc;
  private boolean dirty;
  private File saveFile;
  private int typeMask = (1 << TYPES.length) - 1;
  private JCheckBox[] typeBoxes;
  private ArborApplication viewer;

  public TermTool(int colorID)
  {
    this.colorID = colorID;
  }

  public int getColorID()
  {
    return colorID;
  }

  /**
   * A list read from a local file is saved back to that file.
   */
  public void setTermURL(URL url)
  {
    termURL = url;
    try { saveFile = new File(url.toURI()); }
    catch (Exception e) { saveFile = null; }
  }

  public URL getTermURL()
  {
    return termURL;
  }

  /**
   * The text whose terms are read from the term server.
   */
  public void setLocator(String locator)
  {
    this.locator = locator;
  }

  /**
   * One check box per term type, for the dialog that loads terms from the server.
   */
  public Component getChooserPanel()
  {
    JPanel panel = new JPanel();
    typeBoxes = new JCheckBox[TYPES.length];
    for (int i = 0; i < TYPES.length; i++)
      panel.add(typeBoxes[i] = new JCheckBox(TYPES[i], (typeMask & (1 << i)) != 0));
    return panel;
  }

  public void setTermTypeMask()
  {
    typeMask = 0;
    for (int i = 0; i < TYPES.length; i++)
      if (typeBoxes[i].isSelected())
        typeMask |= 1 << i;
  }

  /**
   * Reads the list from its URL or, without one, asks the term server for the terms of the
   * locator's text that have the chosen types. On failure getDocument() stays null.
   */
  public void parseTermList(ArborAgent agent)
  {
    try {
      if (termURL != null) {
        doc = DOMParserWrapper.parseDocument(termURL, agent);
      } else {
        String types = "";
        for (int i = 0; i < TYPES.length; i++)
          if ((typeMask & (1 << i)) != 0)
            types += (types.equals("") ? "" : ",") + TYPES[i];
        URL url = new URL(agent.getArborPanel().getScriptBase(), DocSpec.GET_TERMS
                          + "?locator=" + URLEncoder.encode(locator, "ISO-8859-1")
                          + "&types=" + types);
        doc = DOMParserWrapper.parseDocument(url, agent);
      }
    } catch (Exception e) {
      System.err.println(e);
      doc = null;
    }
  }

  public Document getDocument()
  {
    return doc;
  }

  /**
   * Puts every instance of the list into TermManager's map, for each open text it points into,
   * and repaints the term highlights.
   */
  public void hashInstances(ArborPanel panel)
  {
    if (doc == null)
      return;
    NodeList instances = doc.getElementsByTagName("instance");
    for (int i = 0; i < instances.getLength(); i++)
      hashInstance((Element) instances.item(i));
    if (panel != null)
      panel.status(describe() + ": " + instances.getLength() + " instances", ArborPanel.INFO);
    TermManager.updateContentIfNeeded();
  }

  /**
   * Resolves an instance's xlink:href (LOCATOR#XPTR) in every open text with that locator.
   */
  private void hashInstance(Element instance)
  {
    XLink link = new XLink(instance);
    for (int i = 0; i < TextManager.textCount(); i++)
    {
      ContentOwner text = TextManager.get(i);
      if (!text.getLocator().equals(link.getDocumentPart()))
        continue;
      Node node = text.getQueryTable().query(LinkTool.getXPath(link.getFragmentPart()));
      if (node != null)
        TermManager.addInstanceForNode(node, text.getLocator(), instance, this);
    }
  }

  /**
   * Makes the nodes selected in the panel instances of a term of this list. The user names the
   * term; a name not yet in the list makes a new term of the chosen type, in the language of the
   * first selected node. For the items "term!n" (Ctrl+1..9) of the menu made by
   * TermManager.getTermMenu(listener, "T_add_term", "term!").
   */
  public void addTerm(ArborPanel panel)
  {
    TreePath[] paths = panel.getSelectedPaths();
    if (doc == null || paths == null || paths.length == 0) {
      Toolkit.getDefaultToolkit().beep();
      return;
    }
    Node first = (Node) paths[0].getLastPathComponent();
    String lang = panel.getDocSpec().getNodeLang(first, panel.getLanguage());

    Map terms = getTermsByName();
    AutoCompleteChooser nameChooser = new AutoCompleteChooser();
    nameChooser.setPossibleCompletions(new ArrayList(terms.keySet()));
    nameChooser.getTextComponent().setText
      (new Amalgamation(first, panel.getDocSpec(), lang, true).text.trim());
    KeyboardHandler.registerCaretListeners(nameChooser.getTextComponent());
    JComboBox typeChooser = new JComboBox(TYPES);
    Object[] widgets = { TextManager.getMessages().getString("AddTermPrompt"),
                         nameChooser, typeChooser };
    int res = JOptionPane.showConfirmDialog(panel, widgets, describe(),
                                            JOptionPane.OK_CANCEL_OPTION,
                                            JOptionPane.PLAIN_MESSAGE);
    KeyboardHandler.unregisterCaretListeners(nameChooser.getTextComponent());
    String name = nameChooser.getTextComponent().getText().trim();
    if (res != JOptionPane.OK_OPTION || name.equals(""))
      return;

    Element term = (Element) terms.get(name);
    if (term == null) {
      term = doc.createElement("term");
      term.setAttribute("type", (String) typeChooser.getSelectedItem());
      term.appendChild(doc.createElement("language")).appendChild(doc.createTextNode(lang));
      term.appendChild(doc.createElement("name")).appendChild(doc.createTextNode(name));
      doc.getDocumentElement().appendChild(term);
    }
    for (int i = 0; i < paths.length; i++)
    {
      Node node = (Node) paths[i].getLastPathComponent();
      Element instance = doc.createElement("instance");
      instance.setAttribute("xlink:href", panel.getLocator() + "#"
                            + panel.getQueryTable().makeXPTR(node));
      term.appendChild(instance);
      TermManager.addInstanceForNode(node, panel.getLocator(), instance, this);
    }
    setDirty(true);
    TermManager.updateContentForLocator(panel.getLocator());
    redrawTerms();
  }

  /**
   * Maps the name of each term of the list to its term element.
   */
  private Map getTermsByName()
  {
    Map terms = new HashMap();
    NodeList names = doc.getElementsByTagName("name");
    for (int i = 0; i < names.getLength(); i++)
    {
      Node name = names.item(i);
      if (name.getFirstChild() != null)
        terms.put(name.getFirstChild().getNodeValue(), name.getParentNode());
    }
    return terms;
  }

  public void setDirty(boolean dirty)
  {
    this.dirty = dirty;
  }

  public boolean isDirty()
  {
    return dirty;
  }

  /**
   * The name of the file it was saved to or read from, else the last part of its URL, else the
   * locator it was read from the server for.
   */
  public String describe()
  {
    if (saveFile != null)
      return saveFile.getName();
    if (termURL != null)
      return termURL.getPath().substring(termURL.getPath().lastIndexOf('/') + 1);
    return "server: " + locator;
  }

  public void serialize(File file)
  {
    try {
      new Serializer(null).serialize(doc, file);
      saveFile = file;
      dirty = false;
      if (isViewed())
        viewer.getArborPanel().setDirty(false);
    } catch (IOException e) {
      Toolkit.getDefaultToolkit().beep();
      CommonGUI.errorDialog("FailedWriteTerms", null);
    }
  }

  public File getSaveFile()
  {
    return saveFile;
  }

  /**
   * Shows the new description in the title of the view window.
   */
  public void rename()
  {
    if (isViewed())
      viewer.setTitleDesc(describe());
  }

  /**
   * Adds to this list the terms of the term list at url whose names it lacks, with their
   * instances.
   */
  public void seedTermList(String url)
  {
    Document seed;
    try {
      seed = DOMParserWrapper.parseDocument(url, null);
    } catch (Exception e) {
      CommonGUI.errorDialog("FailedReadTerms", null);
      return;
    }
    Map terms = getTermsByName();
    NodeList names = seed.getElementsByTagName("name");
    for (int i = 0; i < names.getLength(); i++)
    {
      Node name = names.item(i);
      if (name.getFirstChild() == null || terms.containsKey(name.getFirstChild().getNodeValue()))
        continue;
      Element term = (Element) doc.importNode(name.getParentNode(), true);
      doc.getDocumentElement().appendChild(term);
      NodeList instances = term.getElementsByTagName("instance");
      for (int j = 0; j < instances.getLength(); j++)
        hashInstance((Element) instances.item(j));
    }
    setDirty(true);
    TermManager.updateContentIfNeeded();
    redrawTerms();
  }

  /**
   * Opens the list as a document in a window of its own.
   */
  public void view()
  {
    if (!isViewed()) {
      viewer = ArborApplication.instantiateNew();
      viewer.getArborPanel().loadDocument(doc, termURL, describe());
    }
    viewer.setVisible(true);
    viewer.toFront();
  }

  /** True while the view window is open. */
  private boolean isViewed()
  {
    return viewer != null && viewer.isDisplayable();
  }

  /**
   * Commits the edits pending in the view window; edits made there make the list dirty.
   */
  public void cleanup()
  {
    if (isViewed()) {
      viewer.getArborPanel().commitEdits();
      if (viewer.getArborPanel().isDirty())
        dirty = true;
    }
  }

  /**
   * Redraws the view window, through the current display filters.
   */
  public void redrawTerms()
  {
    if (isViewed())
      viewer.getArborPanel().redrawTree();
  }

  public void dispose()
  {
    if (isViewed()) {
      viewer.getArborPanel().setDirty(false);
      viewer.close();
    }
    viewer = null;
    doc = null;
  }
}
