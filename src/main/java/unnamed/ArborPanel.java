/*
 * Shows one parsed XML document as a navigable JTree beside a master text pane, plus optional
 * slave texts aligned to it and a pane for linked nodes, with selection, search, editing and
 * clipboard support. Loading runs in stages: loadText parses, a loadDocument variant normalizes
 * and indexes, and initDocument builds the tree model, tree and master pane. Tree selection
 * reaches valueChanged, which sorts the selected paths into row order and passes them to
 * renderContent; that method renders the master pane, maps the nodes into each slave and refreshes
 * the link pane. The fields paths, renderFlag, renderPrimary, preserveHighlight and displayingHit
 * carry state between these calls. Batch tree changes clear renderFlag so that each selection
 * event along the way does not trigger a render. cleanup nulls the content panes, slave list and
 * agent, so most methods work again only after initDocument has run.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessControlException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.RowMapper;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.oro.text.perl.Perl5Util;
import org.apache.xpath.CachedXPathAPI;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Also serves as its own tree expansion, tree selection and focus listener, and as the
 * ContentOwner for the master text.
 */
public class ArborPanel extends JPanel
  implements TreeExpansionListener,
             TreeSelectionListener,
             ContentOwner,
             MultipleViews,
             FocusListener
{
  /**
   * Set by initDocument; until then the tree, model, renderer and content fields are null as well,
   * and most methods expect them to be set.
   */
  private Document doc;
  /**
   * Set by both loadDocument variants before initDocument runs, because getMetadata reads its
   * queries.
   */
  private DocSpec spec;
  private DOMTreeModel model;
  private DOMTreeCellRenderer renderer;
  private ContentRenderPane content;
  private ContentRenderPane linkContent;
  private WindowManager windowManager;
  private LinkTool linkTool;
  private SearchTool search;
  private QueryTable qTable;
  private EntityHelper entityHelper;
  private UndoState undoState;
  private Component focusedComponent;
  private URL docBase;
  /**
   * Scratch list used only while selectSubtree runs: grab fills it and selectSubtree sets it back
   * to null.
   */
  private List selection;
  /**
   * SlaveText entries in the order they were loaded; doWindowLayout lays their panes out after the
   * master pane in the same order.
   */
  private List slaves;
  private List editRegister;
  /**
   * ContentUpdateListener objects, such as ContentFrame windows, that receive the events built by
   * fireContentUpdateEvent.
   */
  private Vector listeners;
  private Map slaveTexts;
  /**
   * Maps a changed source node to its replacement; remapNode falls back to the node itself when
   * there is no table or no entry.
   */
  private Map nodeRemapping;
  private ResourceBundle messages;
  private KeyListener keyListener;
  private Perl5Util perlRE;
  private CachedXPathAPI xpathAPI;
  private ComponentOrientation orientation;
  /**
   * Current selection as handed to renderContent, usually sorted into tree row order. It may be
   * null before the first selection.
   */
  private TreePath[] paths;
  /**
   * Lead of the last tree selection event; setView and addToView also set it so that the tree can
   * scroll to it.
   */
  private TreePath leadPath;
  /**
   * Stays null when the security manager refuses clipboard access; every clipboard method then
   * returns without doing anything.
   */
  private Clipboard clip = null;
  private ArborAgent agent;
  private File saveFile;
  private Timer timer;
  private String xmlFilename;
  private String images;
  private String mainLang = "";
  private String author = "";
  private String title = "";
  private String locator = "";
  private int split;
  /**
   * Current depth of explode or implode, measured from the path each of them started at.
   */
  private int recurseDepth = 0;
  /**
   * Value the horizontal tree scrollbar is pinned to, or -1 for no pin. Every tree paint resets it
   * to -1.
   */
  private int hScrollBarPos = -1;
  private int scrollAdjustTick = 0;
  /**
   * While false, valueChanged and doWindowLayout skip rendering, so batch tree operations do not
   * render once for each event they cause.
   */
  private boolean renderFlag = true;
  /**
   * One-shot flag: the next renderContent call rebuilds the text-search highlight, then clears the
   * flag.
   */
  private boolean displayingHit = false;
  /**
   * One-shot flag: the next renderContent call keeps the pane's current highlight instead of
   * clearing it, then resets the flag.
   */
  private boolean preserveHighlight = false;
  /**
   * While false, doWindowLayout calls renderContent with a null pane, so only the slaves and the
   * link pane render.
   */
  private boolean renderPrimary = true;
  /**
   * Set while Shift is held down in the tree; a Shift expand or collapse then explodes or implodes
   * the whole subtree.
   */
  private boolean shiftFlag;
  private boolean dirty;
  /**
   * Set by status and cleared by each timer tick, so a fresh message survives at least one tick.
   */
  private boolean recentStatus;
  /**
   * Non-reentrant flag: acquireEditLock throws if it is already set, and releaseEditLock throws if
   * it is not set.
   */
  private boolean editLock;
  private JSplitPane splitPane;
  private JScrollPane treeScroller;
  private JScrollPane contentScroller;
  private JTree tree;
  private JPanel treePanel;
  private JPanel textPanel;
  private JPanel termLoaderPanel;
  private JPanel termMasterPanel;
  /**
   * Built on first use by initLevelWidget and reused, so the dialog shows the level chosen last
   * time.
   */
  private JSlider slider = null;
  private JDialog xpathDialog;
  private QChooser xpathQ;
  private JLabel statusBar;

  /**
   * Static, so every panel shares it; the constructor and forceRedraw overwrite it from the font
   * properties.
   */
  public static Font defaultFont;

  /**
   * Status priorities passed to status.
   */
  static final int DEBUG = 0;
  static final int INFO  = 1;
  static final int WARN  = 2;

  /**
   * Values of split: VERTICAL stacks the tree above the text, and HORIZONTAL puts the tree to the
   * left of the text.
   */
  static final int VERTICAL   = 0;
  static final int HORIZONTAL = 1;

  /**
   * Builds only the frame: the split pane, the status bar, the status timer, the clipboard, the
   * default font and the search tool. Tree, model and content do not exist until a document is
   * loaded.
   */
  public ArborPanel(int initWidth, int initHeight, int split)
  {
    agent = TextManager.getArborAgent();
    messages = TextManager.getMessages();
    windowManager = TextManager.getWindowManager();
    this.split = split;

    /* ENSURE THAT THE RIGHT COLOR IS USED */

    UIDefaults uidefaults = UIManager.getDefaults();
    // Installs the find colour under a key read through the shared UIDefaults, which affects every
    // component that looks it up, not only this panel.
    uidefaults.put("backgroundSelectionColor",
                   ContentRenderPane.getColor("colors.find"));

    /* EVENT LISTENER COLLECTION */

    listeners = new Vector();

    /* ESTABLISH THE MAIN FRAME CONSTRUCTION */

    treePanel = new JPanel();
    treePanel.setLayout(new BorderLayout());
    textPanel = new JPanel();
    textPanel.setLayout(new BorderLayout());

    splitPane = new JSplitPane((split == VERTICAL ?
                                JSplitPane.VERTICAL_SPLIT :
                                JSplitPane.HORIZONTAL_SPLIT),
                               treePanel, textPanel);

    setLayout(new BorderLayout());
    add(splitPane, BorderLayout.CENTER);

    statusBar = new JLabel(" ");
    statusBar.setForeground(Color.black);
    statusBar.setBorder(BorderFactory.createLoweredBevelBorder());
    add(statusBar, BorderLayout.SOUTH);

    // Ticks every 10 s; TimerListener blanks the status bar when no message arrived since the
    // previous tick.
    timer = new Timer(10000, new TimerListener());
    timer.start();

    // The tree gets two thirds of the height in a vertical split, or one third of the width
    // otherwise; for example initHeight 600 gives a divider at 400, and initWidth 900 gives 300.
    if (split == VERTICAL)
       splitPane.setDividerLocation(initHeight * 2 / 3);
    else
       splitPane.setDividerLocation(initWidth / 3);

    // A restricted security manager can refuse system clipboard access; the panel keeps working
    // with clip left null.
    try { clip = getToolkit().getSystemClipboard(); }
    catch (AccessControlException e)
    { status(messages.getString("NoClipboardError"), WARN); }

    // Any failure reading the font properties falls back to 12-point plain SansSerif.
    try { defaultFont = new Font(TextManager.getProperty ("fontname", "SansSerif"),
                                 Font.PLAIN,
                                 TextManager.getProperty ("fontsize", 12)); }
    catch (Exception e) { defaultFont = new Font ("SansSerif", Font.PLAIN, 12); }

    statusBar.setFont(defaultFont);

    validate();

    perlRE = new Perl5Util();
    search = new SearchTool(this);

    dirty = false;
    editLock = false;
  }

  /**
   * Any value other than VERTICAL or HORIZONTAL is treated as HORIZONTAL. The divider is placed
   * with the same two-thirds/one-third rule the constructor uses, based on the panel's current
   * size.
   */
  public void switchSplit(int split)
  {
    if (split != HORIZONTAL && split != VERTICAL)
       split = HORIZONTAL;

    this.split = split;
    splitPane.setOrientation((split == VERTICAL ?
                              JSplitPane.VERTICAL_SPLIT :
                              JSplitPane.HORIZONTAL_SPLIT));
    if (split == VERTICAL)
       splitPane.setDividerLocation(getHeight() * 2 / 3);
    else
       splitPane.setDividerLocation(getWidth() / 3);

    // suppress rendering for a moment
    renderFlag = false;
    // The panes are rebuilt for the new orientation, but renderFlag is false, so the text is not
    // rendered again.
    doWindowLayout();
    renderFlag = true;
  }

  public int getSplit()
  {
    return split;
  }

  /***************************************************************************
   * return the default font
   **************************************************************************/

  public static Font getDefaultFont()
  {
     return defaultFont;
  }

  /***************************************************************************
   * force tree to redraw
   **************************************************************************/

  public void forceRedraw()
  {
    if (tree == null)
      return;

    UIDefaults uidefaults = UIManager.getDefaults();
    uidefaults.put("backgroundSelectionColor", ContentRenderPane.getColor("colors.find"));

    // The font-size property is the default; an ArborApplication agent overrides it with its own
    // current size.
    int fs = TextManager.getProperty ("fontsize", 12);

    if (agent != null && agent instanceof ArborApplication)
      fs = ((ArborApplication)agent).getFontSize();

    defaultFont = new Font (TextManager.getProperty("fontname", "SansSerif"),
                            Font.PLAIN, fs);

    renderer.updateFont();
    statusBar.setFont(defaultFont);

    content.setComponentOrientation(orientation);
    contentScroller.setComponentOrientation(orientation);

    // Styles are defined again so that the new font and colours apply; each slave pane and the
    // link pane gets the same treatment below.
    content.setStyleContext(content.defineStyles());
    content.setFontSize (fs);

    Iterator iterator = slaves.iterator();

    while (iterator.hasNext()) {
      SlaveText slave = (SlaveText)iterator.next();
      ContentRenderPane slaveContent = slave.getContent();
      slaveContent.setStyleContext(slaveContent.defineStyles());
      slaveContent.setFontSize(fs);
    }

    // linkContent is only guaranteed to exist while linkTool is set, so the link pane is refreshed
    // under that test.
    if (linkTool != null) {
      linkContent.setStyleContext(linkContent.defineStyles());
      linkContent.setFontSize(fs);
    }

    redrawTree();
    // new colours reach every pane, and the frames of the text
    repaintHighlights();
  }

  /* INPUT FUNCTIONS */

  public void loadText (URL docBase, String xmlFilename) throws Exception
  {
    // Tells the window manager that the master text is changing before the new document is parsed.
    windowManager.changeMasterText();

    Document doc = parseDocument(docBase, xmlFilename);

    if (doc == null)
        throw new Exception ("Failure opening text.");

    // hook to load the default catalog
    TextManager.loadDefaultCatalogHook (docBase, agent);
    loadDocument (doc, docBase, xmlFilename);
  }

  /**
   * The second stage of document loading process. Extract
   * DocSpec from given document and use it to normalize and
   * index the document.
   */
  public void loadDocument (Document doc, URL docBase, String xmlFilename)
  {
    // Normalization must come before indexing, because the QueryTable is built over the normalized
    // element tree.
    spec = DocSpecManager.getDocSpec(doc);
    status("Normalizing " + xmlFilename, INFO);

    entityHelper = new EntityHelper (doc, spec);
    entityHelper.normalize();

    status("Normalized " + xmlFilename, INFO);
    status("Indexing " + xmlFilename, INFO);

    // The index feeds makeXPTR in getLinksForPaths and is handed out by getQueryTable.
    qTable = new QueryTable (doc.getDocumentElement(), spec);

    status("Indexed " + xmlFilename, INFO);

    initDocument(doc, docBase, xmlFilename);
  }

  /**
   * The second stage of document loading process. Extract
   * DocSpec from given document and use it and given unresolved
   * entities (as entityMap) to normalize the document.
   */
  public void loadDocument (Document doc, URL docBase, String xmlFilename, Map entityMap) {
    // Same sequence as the three-argument loadDocument, except that the EntityHelper also receives
    // the caller's unresolved entities to use during normalization.
    spec = DocSpecManager.getDocSpec(doc);
    status("Normalizing " + xmlFilename, INFO);

    entityHelper = new EntityHelper (doc, spec, entityMap);
    entityHelper.normalize();

    status("Normalized " + xmlFilename, INFO);
    status("Indexing " + xmlFilename, INFO);

    qTable = new QueryTable (doc.getDocumentElement(), spec);

    status("Indexed " + xmlFilename, INFO);

    initDocument(doc, docBase, xmlFilename);
  }

  /**
   * The third stage of document loading process.
   * @param doc Document to load.
   * @param docBase Document base URL.
   * @param xmlFilename filename of the document.
   */
  public void initDocument(Document doc, URL docBase, String xmlFilename) {


    // Reads author, title, locator and language first; the language decides the orientation used
    // for the tree and panes built below.
    getMetadata(doc, xmlFilename);

    // Any link pane belonged to the previous document, so its tool is dropped.
    linkTool = null;
    this.doc = doc;
    this.docBase = docBase;
    this.xmlFilename = xmlFilename;
    saveFile = null;
    images = null;
    // the selection held belongs to the text before
    paths = null;

    // Registers this panel as a text and rebuilds the term instance map so that terms can refer to
    // the new document.
    TextManager.register(this);
    TermManager.rebuildInstanceMap();

    /* NOW BUILD THE MODEL AND TREE FOR THIS DOCUMENT */

    model = new DOMTreeModel(doc, spec);

    tree = new JTree(model)
    {
      // reset the pinned horizontal scroll position on every repaint
      public void paint (Graphics g)
      {
        hScrollBarPos = -1;
        super.paint(g);
      }
    };

    Language ml = LanguageManager.getLanguageByID(mainLang);
    orientation = ml.getOrientation();
    tree.setComponentOrientation(orientation);

    treeScroller = new JScrollPane(tree);
    treeScroller.setComponentOrientation(orientation);

    JScrollBar hScrollBar =
        treeScroller.getHorizontalScrollBar();
    // While a pin is set, every scrollbar adjustment is pushed back to the pinned value, which
    // keeps a right-to-left tree from scrolling away as it expands.
    hScrollBar.addAdjustmentListener(new AdjustmentListener()
    {
      public void adjustmentValueChanged (AdjustmentEvent aae)
      {
        if (hScrollBarPos != -1)
           hScrollBar.setValue(hScrollBarPos);
      }
    });

    // Large-model mode is a JTree hint to avoid caching full row data.
    tree.setLargeModel(true);

    // The Shift state is tracked so that tree expansion events can tell a Shift-click apart from a
    // plain one.
    keyListener = new KeyAdapter()
    {
      public void keyPressed (KeyEvent e)
      {
        shiftFlag = (e.getModifiers() & KeyEvent.SHIFT_MASK) != 0;

        // Shortcut+period cancels every running render and empties the master, slave and link
        // panes.
        if ( (e.getKeyCode() == KeyEvent.VK_PERIOD) &&
             ( (e.getModifiers() & ArborApplication.shortcutMask) != 0))
        {
          getToolkit().beep();
          abortAllRendering();
          content.clear();

          Iterator iterator = slaves.iterator();

          while (iterator.hasNext())
            ( (SlaveText)iterator.next()).getContent().clear();

          if (linkContent != null)
            linkContent.clear();

          status("Canceled", WARN);
          return;
        }
      }
      public void keyReleased (KeyEvent e)
      {
        shiftFlag = false;
      }
    };
    tree.addKeyListener(keyListener);

    renderer = new DOMTreeCellRenderer (this);
    renderer.setDocSpec(spec);
    tree.setCellRenderer(renderer);
    tree.addTreeExpansionListener(this);
    tree.addTreeSelectionListener(this);
    tree.getSelectionModel().setSelectionMode
        (TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

    // A dragged selection carries its links as text/xml, to be dropped into a text
    // (ContentPaneDropTarget).
    tree.setDragEnabled(true);
    // Drags always copy. The payload is the link list from getLinksForPaths for the current
    // selection, offered under one text/xml flavour carrying a String.
    tree.setTransferHandler(new TransferHandler()
    {
      public int getSourceActions(JComponent c)
      {
        return COPY;
      }

      protected Transferable createTransferable(JComponent c)
      {
        final String links = getLinksForPaths(ArborPanel.this, tree.getSelectionPaths());
        final DataFlavor xml = new DataFlavor("text/xml; class=java.lang.String", "XML links");
        return new Transferable()
        {
          public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {xml}; }
          public boolean isDataFlavorSupported(DataFlavor f) { return xml.equals(f); }
          public Object getTransferData(DataFlavor f) { return links; }
        };
      }
    });

    // Slave texts are tied to the previous document, so the list starts empty.
    slaves = new ArrayList();

    // The previous master pane, if any, is cleaned up before it is replaced.
    if (content != null)
       content.cleanup();

    content = new ContentRenderPane(this, xmlFilename, true, false);
    content.addFocusListener(this);
    content.setComponentOrientation(orientation);

    contentScroller = new JScrollPane(content);
    contentScroller.setComponentOrientation(orientation);

    content.setStyleContext(content.defineStyles());

    // The panels are emptied before the new tree and pane are added, so a reload does not stack
    // components.
    treePanel.removeAll();
    textPanel.removeAll();

    treePanel.add(treeScroller, BorderLayout.CENTER);
    textPanel.add(contentScroller, BorderLayout.CENTER);

    agent.setTitleDesc(TextManager.describeDoc(this));
    redrawTree();
  }

  /**
   * Refresh the current document.
   */
  public void refresh() {

    if (isDirty() && !TextManager.querySave(this))
      return;

    if (content != null) {
      MorphologyTool morph = content.getMorphology();
      if (morph != null && morph.isDirty())
         TextManager.queryChangedMorphology(morph);
    }

    // cleanup sets agent to null, but loadText and the rest of this method still need it.
    ArborAgent saveAgent = agent; // remember the agent
    cleanup();                    // cleanup and reset the state
    setDirty(false);
    agent = saveAgent;            // restore the agent
    timer.start();                // cleanup stopped the status timer

    // If loadText fails before initDocument runs, slaves would stay null after cleanup, and later
    // loops over slaves would fail.
    slaves = new ArrayList(); // in case there wasn't one

    try {
      loadText(docBase, xmlFilename);
      doWindowLayout();
      // Renders with an empty selection, which clears the master pane and resets paths.
      renderContent(content, paths = new TreePath[0], null);
      if (agent instanceof ArborApplication)
        ((ArborApplication)agent).setToggleTags(true);
    }
    catch (Exception e) {
      status("Reload failed: " + e.getMessage(), WARN);
      // After a failed reload content may still be null from cleanup, so a fresh unrendered pane
      // is created for later calls to use.
      if (content == null) {
        content = new ContentRenderPane(this, xmlFilename, true, false);
        content.addFocusListener(this);
      }
    }
  }

  public String getXMLFilename()
  {
    return xmlFilename;
  }

  /**
   * Returns the parsed document, or null after an error dialog. For SAX errors the dialog shows
   * the handler's last recorded error rather than the exception.
   */
  private Document parseDocument(URL docBase, String xmlFilename)
  {
    XMLParseErrorHandler err = new XMLParseErrorHandler();

    try {
      // A bundled "arboreal:" name is no URL relative to docBase (its colon reads as a scheme).
      URL docURL = xmlFilename.startsWith(Catalog.RESOURCE_PREFIX) ? new URL("http://arboreal/" + xmlFilename)
        : new URL(docBase, xmlFilename);

      // The handler is installed on the shared parser wrapper just before parsing, so getLastError
      // reports this parse.
      DOMParserWrapper.setErrorHandler(err);
      return DOMParserWrapper.parseDocument(docURL, agent);
    }
    catch (Exception e) {
      Object m;
      if (e instanceof SAXException)
         m = err.getLastError();
      else
         m = e;
      CommonGUI.errorDialogP("XMLParseError", new Object[] {m}, this);
      return null;
    }
  }

  /* ACCESSORS */

  public Document getDocument()
  {
    return doc;
  }

  public URL getDocBase()
  {
    return docBase;
  }

  public DocSpec getDocSpec()
  {
    return spec;
  }

  public URL getScriptBase()
  {
    URL scriptBase = null;

    try     { scriptBase =
                  new URL(TextManager.getProperty("scriptbase", null)); }
    catch (MalformedURLException | NullPointerException e) { }

    if (scriptBase == null)
       try  { scriptBase = new URL(docBase, "/cgi-bin/"); }
       catch (MalformedURLException | NullPointerException e) { }

    return scriptBase;
  }

  /**
   * Each value comes from the DocSpec's XPath query with its own default: an empty author and
   * title, the file name as locator, and the defaultlang property (default "en") as the language,
   * which resolveLang then normalizes.
   */
  public void getMetadata(Document doc, String xmlFilename)
  {
    author  = DocSpec.applyXPath(doc, spec.getQAuthor(),  "");
    title   = DocSpec.applyXPath(doc, spec.getQTitle(),   "");
    locator = DocSpec.applyXPath(doc, spec.getQLocator(), xmlFilename);
    mainLang = DocSpec.applyXPath(doc, spec.getQLang(),
                                  TextManager.getProperty ("defaultlang", "en"));
    mainLang = DocSpec.resolveLang(mainLang);
  }

  public String getLanguage()
  {
    return mainLang;
  }

  public String getAuthor()
  {
    return author;
  }

  public String getTitle()
  {
    return title;
  }

  public String getLocator()
  {
    return locator;
  }

  /* TREE FUNCTIONS */

  public void treeExpanded (TreeExpansionEvent evt)
  {
    if (orientation == ComponentOrientation.RIGHT_TO_LEFT)
       hScrollBarPos = 0;

    if (shiftFlag)
    {
      // The listener is removed during the explode so that its own expandPath calls do not come
      // back here and recurse.
      tree.removeTreeExpansionListener(this);
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      startExplode(evt.getPath(), -1);
      setCursor(Cursor.getDefaultCursor());
      tree.addTreeExpansionListener(this);
    }
  }

  /**
   * A Shift collapse clears the selection, collapses every descendant, then selects the collapsed
   * node, which triggers a selection render.
   */
  public void treeCollapsed (TreeExpansionEvent evt)
  {
    if (shiftFlag)
    {
      tree.setSelectionPaths(null);
      tree.removeTreeExpansionListener(this);
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      startImplode(evt.getPath(), -1);
      setCursor(Cursor.getDefaultCursor());
      tree.addTreeExpansionListener(this);
      tree.setSelectionPath(evt.getPath());
    }
  }

  /**
   * renderFlag stays false for the whole recursion, so the selection events that expansion can
   * cause do not render.
   */
  private void startExplode (TreePath base, int maxDepth)
  {
    recurseDepth = 0;
    renderFlag = false;
    explode(base, maxDepth);
    renderFlag = true;
  }

  private void startImplode (TreePath base, int maxDepth)
  {
    recurseDepth = 0;
    renderFlag = false;
    implode(base, maxDepth);
    renderFlag = true;
  }

  /**
   * A negative maxDepth means no limit. The post-increment test expands nodes whose depth from
   * base is below maxDepth: maxDepth 0 expands nothing, and maxDepth 2 expands base and its
   * non-leaf children. The decrement runs even when the test fails, so recurseDepth returns to its
   * starting value.
   */
  private void explode (TreePath base, int maxDepth)
  {
    if (recurseDepth++ < maxDepth || maxDepth < 0)
    {
      Object node = base.getLastPathComponent();
      int childCount = model.getChildCount(node);

      tree.expandPath(base);

      for (int i = 0; i < childCount; i++)
      {
        Object child = model.getChild(node, i);

        if (! model.isLeaf(child))
          explode(base.pathByAddingChild(child), maxDepth);
      }
    }

    recurseDepth--;
  }

  /**
   * Works like explode but post-order: children collapse before their parent, so the whole subtree
   * ends up collapsed.
   */
  private void implode (TreePath base, int maxDepth)
  {
    if (recurseDepth++ < maxDepth || maxDepth < 0)
    {
      Object node = base.getLastPathComponent();
      int childCount = model.getChildCount(node);

      for (int i = 0; i < childCount; i++)
      {
        Object child = model.getChild(node, i);

        if (! model.isLeaf(child))
          implode(base.pathByAddingChild(child), maxDepth);
      }

      tree.collapsePath(base);
    }

    recurseDepth--;
  }

  /**
   * leadPath is recorded before the renderFlag test, so it stays current even during suppressed
   * batch changes.
   */
  public void valueChanged (TreeSelectionEvent evt)
  {
    leadPath = evt.getNewLeadSelectionPath();

    if (! renderFlag)
      return;

    // A render still in progress is aborted before the new selection is rendered.
    if (content.isBusy())
       content.abort();

    paths = tree.getSelectionPaths();
    if (paths == null)
      return;

    // More than 200 selected paths triggers a confirmation; if the user does not answer Yes, only
    // the lead path is rendered.
    if (paths.length > 200)
    {
      String message = messages.getString("LongTextWarning");

      int res = JOptionPane.showConfirmDialog
        (null, message, messages.getString("Warning"),
        JOptionPane.YES_NO_OPTION);

      if (res != JOptionPane.YES_OPTION)
      {
        paths = new TreePath[1];
        paths[0] = leadPath;
        content.render(paths[0], true);
        return;
      }
    }

    // Sorting puts the paths into on-screen row order, so the text renders top to bottom
    // regardless of click order.
    sortPaths();

    renderContent(content);
  }

  /**************
   * path order *
   *************/

  private void sortPaths()
  {
    paths = tree.getSelectionPaths();
    paths = sortPaths(paths);
  }

  /**
   * Orders paths by their current tree row, ascending; for example rows 7, 2 and 5 give the order
   * 2, 5, 7. Equal paths are map keys, so each appears only once in the result. Null input returns
   * null.
   */
  public TreePath[] sortPaths(TreePath[] unsortedPaths)
  {
    if (unsortedPaths == null)
      return null;

    int[] rows = getRowsForPaths(unsortedPaths);
    final Map pathsToRows = new HashMap();

    for (int i = 0; i < unsortedPaths.length; i++)
        pathsToRows.put(unsortedPaths[i], new Integer(rows[i]));

    Comparator comp = new Comparator()
    {
      public int compare (Object o1, Object o2)
      {
        int k1 = ( (Integer) pathsToRows.get(o1)). intValue();
        int k2 = ( (Integer) pathsToRows.get(o2)). intValue();
        return k1 == k2 ? 0 : k1 > k2 ? 1 : -1;
      }
    };

    Iterator  iterator = pathsToRows.keySet().iterator();
    List pathList = new ArrayList();

    while (iterator.hasNext())
      pathList.add(iterator.next());
    Collections.sort(pathList, comp);

    return (TreePath[])pathList.toArray(new TreePath[pathList.size()]);
  }

  /** Invert tree selection */

  public void invertSelection()
  {
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    TreePath root = new TreePath(model.getRoot());
    List newSelection = new ArrayList();
    recursivelyNOTSelect(root, newSelection);

    // Removing the expansion listener stops makeVisible from exploding subtrees if Shift happens
    // to be held.
    tree.removeTreeExpansionListener(this);

    paths = (TreePath[])newSelection.toArray(new TreePath[newSelection.size()]);

    for (int i = 0; i < paths.length; i++)
        tree.makeVisible(paths[i]);
    tree.addTreeExpansionListener(this);

    // The selection is cleared without this listener so that no empty-selection render happens;
    // the listener is back before addSelectionPaths, so that call renders the new selection.
    tree.removeTreeSelectionListener(this);
    tree.clearSelection();

    tree.addTreeSelectionListener(this);
    tree.addSelectionPaths(paths);

    // An empty inverse causes no selection event, so the pane is cleared explicitly.
    if (paths.length == 0)
       renderContent(content, new TreePath[0], null);

    setCursor(Cursor.getDefaultCursor());
  }

  /**
   * Depth-first walk of the model that adds each unselected path, starting with the root, in
   * document order.
   */
  private void recursivelyNOTSelect(TreePath root, List selection)
  {
    if (!tree.isPathSelected(root))
      selection.add(root);

    Object parent = root.getLastPathComponent();

    if (model.isLeaf(parent))
      return;

    int children = model.getChildCount(parent);

    for (int i = 0; i < children; i++) {
        Object child = model.getChild(parent, i);
        TreePath childPath = root.pathByAddingChild(child);
        recursivelyNOTSelect(childPath, selection);
    }
  }

  /******************************
   * register content for focus *
   *****************************/

  public void focusGained (FocusEvent e)
  {
    focusedComponent = e.getComponent();
  }

  public void focusLost (FocusEvent e)
  {
    focusedComponent = null;
  }

  /**
   * Returns the focused pane only while focus sits in a ContentRenderPane, otherwise null.
   */
  public ContentRenderPane getFocusedContent()
  {
    if (focusedComponent != null &&
        focusedComponent instanceof ContentRenderPane)
      return (ContentRenderPane)focusedComponent;
    return null;
  }

  /** The Master ContentPane is in the upper window in a vertical window
   * or the left window in a horizontal window. Other ContentPanes
   * may be slaved to it via the following routine, by their mapping
   * actions between the master and themselves.
   */

  public void renderContent (ContentRenderPane c, TreePath[] paths,
                             HighlightState highlightState)
  {
    if (paths == null)
       return;

    if (c != null)
    {
      if (highlightState != null)
         c.setHighlightState(highlightState);
      else if (displayingHit && search.getType() == SearchTool.SEARCH_TEXT)
      {
        HighlightState newHighlightState =
            new HighlightState(search.getFindString(),
                               search.isOrthNormal(),
                               search.isAccentless(),
                               search.isRegexSearch(),
                               search.getLangID());
        c.setHighlightState(newHighlightState);
      }
      else if (!preserveHighlight)
        c.setHighlightState(null); // don't retain stale findings

      // Both one-shot flags are reset here, so each applies to a single render.
      preserveHighlight = false;
      c.render(paths, true);
      displayingHit = false;
    }

    // A pane other than the master renders alone; slaves and the link pane follow only master
    // renders and null-pane calls.
    if (c != content && c != null)
       return;

    List nodeList = new ArrayList();

    // Slaves get the last node of each path in the same order as paths, and map those into their
    // own documents.
    if (slaves.size() > 0)
      for (int i = 0; i < paths.length; i++)
          nodeList.add((Node)paths[i].getLastPathComponent());

    Iterator iterator = slaves.iterator();

    while (iterator.hasNext())
    {
      SlaveText slave = (SlaveText)iterator.next();

      slave.mapNodes(nodeList);
      slave.renderContent();
    }

    // The link pane shows the link tool's nodes, not the current selection.
    if (linkTool != null)
    {
      linkContent.setLinkingNodes(linkTool.getLinkingNodes());
      linkContent.render(linkTool.getNodes(), true);
    }
  }

  /**
   * Renders c with the current paths and no explicit highlight state.
   */
  public void renderContent (ContentRenderPane c)
  {
    renderContent (c, paths, null);
  }

  /**
   * Set the font size for all the content panes
   * in this ArborPanel.
   */
  public void setFontSize(int size) {
    content.setFontSize(size);
    Iterator iterator = slaves.iterator();
    while (iterator.hasNext()) {
      SlaveText slave = (SlaveText)iterator.next();
      slave.getContent().setFontSize(size);
    }
    if (linkTool != null)
      linkContent.setFontSize(size);
  }

  /* COPY FUNCTIONS */

  public void copyToClipboard()
  {
    if (clip == null)
      return;

    // Copies the master pane's whole text; the selection object is passed as both the contents and
    // the owner.
    StringSelection selection = new StringSelection(content.getText());
    clip.setContents(selection, selection);
  }

  /**
   * Builds one line per path of the form <link xlink:href="LOC#PTR"/>. For example, locator T1 and
   * pointer p gives <link xlink:href="T1#p"/> followed by a newline. Returns null for a null array
   * and an empty string for an empty one.
   */
  public static String getLinksForPaths (ContentOwner text,
                                         TreePath[] pathArray)
  {
    StringBuffer buf = new StringBuffer();

    if (pathArray == null)
       return null;

    String locator = text.getLocator();
    QueryTable q = text.getQueryTable();

    for (int i = 0; i < pathArray.length; i++)
    {
      Node n = (Node)pathArray[i].getLastPathComponent();
      buf.append("<link xlink:href=\"" + locator + "#" + q.makeXPTR(n)
                                              + "\"/>\n");
    }
    return buf.toString();
  }

  public void copyLink()
  {
    if (clip == null)
      return;

    String links = getLinksForPaths (this, paths);
    if (links == null)
       return;

    StringSelection selection = new StringSelection(links);
    clip.setContents(selection, selection);
  }

  public void openLinks()
  {
    content.openExternalLinks();
  }

  /* SELECTION FUNCTIONS */

  public void selectSubtree()
  {
    if (paths == null)
      return;

    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    selection = new ArrayList();

    for (int i = 0; i < paths.length; i++)
    {
      Node node = (Node)paths[i].getLastPathComponent();

      if (! model.isLeaf(node))
      {
        startExplode(paths[i], -1);
        grab(paths[i]);
      }
    }

    TreePath[] selectionArray =
      (TreePath[])selection.toArray(new TreePath[selection.size()]);
    selection = null;

    // The new array holds the original paths first, then the grabbed ones. Setting it triggers
    // valueChanged, which sorts it and renders.
    TreePath[] newPaths = new TreePath[paths.length + selectionArray.length];
    System.arraycopy(paths, 0, newPaths, 0, paths.length);
    System.arraycopy(selectionArray, 0, newPaths, paths.length,
                     selectionArray.length);

    tree.setSelectionPaths(newPaths);
    setCursor(Cursor.getDefaultCursor());
  }

  /** Add parent of current selected nodes to selection */

  public void selectParent()
  {
    if (paths == null)
       return;

    Set selection = new HashSet();

    for (int i = 0; i < paths.length; i++) // add selected nodes to selection
    {
      selection.add(paths[i]);
      TreePath parent = paths[i].getParentPath();

      if (parent != null)
         selection.add(parent);
    }

    TreePath[] newPaths =
      (TreePath[])new ArrayList(selection).toArray(new TreePath[selection.size()]);

    tree.setSelectionPaths(newPaths);
  }

  /* grab a node and its subordinates, setting paths */

  private void grab (TreePath base)
  {
    Object node = base.getLastPathComponent();
    int childCount = model.getChildCount(node);

    selection.add(base);

    for (int i = 0; i < childCount; i++)
    {
      Object child = model.getChild(node, i);

      if (model.isLeaf(child))
        selection.add(base.pathByAddingChild(child));
      else
        grab(base.pathByAddingChild(child));
    }
  }

  /* EXPAND/COLLAPSE TO LEVEL FUNCTIONS */

  private void initLevelWidget()
  {
    slider = new JSlider(JSlider.HORIZONTAL, 1, 12, 1);
    slider.setMajorTickSpacing(1);
    slider.setPaintTicks(true);
    slider.setSnapToTicks(true);
    slider.setPaintLabels(true);
  }

  public void levelDialog()
  {
    if (slider == null)
       initLevelWidget();

    Object[] widgets =
      { new JLabel(messages.getString("ExpandPrompt")), slider };

    int res = JOptionPane.showOptionDialog(this, widgets,
                                           messages.getString("LevelsTitle"),
                                           JOptionPane.OK_CANCEL_OPTION,
                                           JOptionPane.PLAIN_MESSAGE,
                                           null, null, null);
    if (res == JOptionPane.CANCEL_OPTION ||
        res == JOptionPane.CLOSED_OPTION)
      return;

    // Slider value 1 means the root level only, so it becomes level 0 (no expansion); value 3
    // becomes level 2, with the root and its children expanded.
    adjustTree(slider.getValue() - 1, true);
  }

  /**
   * Explode the tree and draw the content.
   *
   * @param level the level to expand
   * @param render true if the content should be drawn
   */

  public void adjustTree (int level, boolean render)
  {
    TreePath root = new TreePath(model.getRoot());

    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    TreePath[] savedPaths = paths;
    model.reload();
    startExplode(root, level);
    renderFlag = false;
    paths = savedPaths;

    if (paths != null)
    {
      for (int i = 0; i < paths.length; i++)
        tree.makeVisible(paths[i]);
      tree.setSelectionPaths(paths);

      // Reads the selection back from the tree, so paths ends up sorted and free of duplicates.
      sortPaths();
    }

    if (render)
    {
      renderFlag = true;
      renderContent(content, paths, null);
    }

    setCursor(Cursor.getDefaultCursor());
  }

  /**
   * The listener is off while the paths are expanded, so a held Shift key cannot turn them into
   * full explodes.
   */
  public void expandPaths (Enumeration expandPaths)
  {
    tree.removeTreeExpansionListener(this);

    // null when the root is collapsed, as a root without children always is
    while (expandPaths != null && expandPaths.hasMoreElements())
    {
      TreePath expandPath = (TreePath)expandPaths.nextElement();
      tree.expandPath(expandPath);
    }
    tree.addTreeExpansionListener(this);
  }

  /* UNCLASSIFIED ACCESSORS */

  public ContentRenderPane getContent()
  {
    return content;
  }

  public SearchTool getSearchTool()
  {
    return search;
  }

  public void setDisplayingHit (boolean value)
  {
    displayingHit = value;
  }

  public List getSlaves()
  {
    return slaves;
  }

  public DOMTreeModel getTreeModel()
  {
    return model;
  }

  public JTree getTree()
  {
    return tree;
  }

  public TreePath[] getSelectedPaths()
  {
    return paths;
  }

  public TreePath getLeadPath()
  {
    return leadPath;
  }

  /**
   * Heap in use, in kilobytes: total minus free.
   */
  private int memAlloc()
  {
    long totalMem = Runtime.getRuntime().totalMemory()/1024;
    long freeMem = Runtime.getRuntime().freeMemory()/1024;
    return (int)(totalMem - freeMem);
  }

  /**
   * Reports how much the collection freed and what is still in use; for example 5000 KB before and
   * 3000 KB after gives 2000 and 3000.
   */
  public void gc()
  {
    int usedBefore = memAlloc();
    System.gc();
    int usedAfter = memAlloc();

    MessageFormat mf =
      new MessageFormat(messages.getString("MemAllocMessage"));

    Object[] args = { new Integer(usedBefore - usedAfter), new Integer(usedAfter) };
    status(mf.format(args), INFO);
  }

  /***************************
   * WINDOW CONTENT CREATION *
   ***************************/

  /**
   * This method duplicates the current content pane and loads the
   * copy into a new ContentFrame of the current windowManager. The
   * frame is then registered to be notified of content updates.
   */

  public void makeNewPathWindow()
  {
    // Pending edits are offered for commit first, so the copy reflects them.
    if (content.isInEditMode())
      content.queryCommitEdits();

    ContentRenderPane duplicate = null;

    try
    { duplicate = content.replicate(false); }
    catch (OutOfMemoryError e)
    {
      // When the copy runs out of memory, the tree renderer's cache is flushed and a collection
      // requested before the error is shown, and no frame is opened.
      getToolkit().beep();
      renderer.flushCache();
      System.gc();
      CommonGUI.errorDialogP("OutOfMemoryError", null, this);
      return;
    }

    ContentFrame cf = new ContentFrame(windowManager, TextManager.describeDoc(this),
                                       this, duplicate);
    // The new frame is registered first, so the CONTENT_CHANGED event reaches it along with every
    // other registered listener.
    addContentUpdateListener(cf);
    fireContentUpdateEvent(ContentUpdateEvent.CONTENT_CHANGED);
  }

  /**
   * Load the slave text.
   */

  public void loadSlaveText()
  {
    // Offers the catalog's slave texts for this locator plus an extra "Other" entry; with two
    // titles, indices 0 and 1 come from the catalog and index 2 is Other. Choosing Other, or
    // having no catalog entries, leads to file choosers for the text and its mapping.
    Catalog catalog = DOMParserWrapper.getCatalog();
    String[] slaveNames = catalog.getSlaveTitlesFor(locator);

    URL slaveURL = null;
    URL mapURL = null;

    if (slaveNames != null && slaveNames.length > 0)
    {
      String[] menu = new String[slaveNames.length + 1];
      System.arraycopy(slaveNames, 0, menu, 0, slaveNames.length);
      menu[slaveNames.length] = messages.getString("Other");
      JList menuList = new JList(menu);
      menuList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      menuList.setSelectedIndex(0);

      int res = JOptionPane.showOptionDialog(this,
                                             new Object[] {menuList},
                                             messages.getString
                                             ("LoadSlaveTitle"),
                                             JOptionPane.OK_CANCEL_OPTION,
                                             JOptionPane.PLAIN_MESSAGE,
                                             null, null, null);
      if (res != JOptionPane.OK_OPTION)
        return;

      int index = menuList.getSelectedIndex();

      if (index < slaveNames.length)
        try
        {
          Catalog.SlaveMatch slaveMatch =
              catalog.getSlaveMatch(locator, index);

          slaveURL = new URL(slaveMatch.getSlaveURI());
          mapURL   = new URL(slaveMatch.getMatchURI());
        }
        catch (Exception e)
        {
          CommonGUI.errorDialogP("FailedSlaveParse",
                                 new Object[] {e.getMessage()}, this);
          return;
        }
    }

    if (slaveURL == null || mapURL == null)
    {
      slaveURL = CommonGUI.getURL(messages.getString("LoadSlaveTitle"),
                                  "xml",
                                  messages.getString("XMLDocuments"),
                                  CommonGUI.DIR_TEXTS, null, true, this);

      if (slaveURL == null)
        return;

      mapURL = CommonGUI.getURL(messages.getString("MappingTitle"),
                                "xml",
                                messages.getString("XMLTextmaps"),
                                CommonGUI.DIR_MAPPINGS, null, true, this);

      if (mapURL == null)
        return;
    }

    SlaveText slave;

    try
      { slave = new SlaveText(this, slaveURL, mapURL); }
    catch (TextParseException tpe)
    {
      CommonGUI.errorDialogP("FailedSlaveParse",
                             new Object[] {tpe.getMessage()}, this);
      return;
    }
    catch (MappingParseException mpe)
    {
      CommonGUI.errorDialogP("FailedMappingParse",
                             new Object[] {mpe.getMessage()}, this);
      return;
    }

    // The slave is registered and the term map rebuilt, as initDocument does for the master.
    TextManager.register(slave);
    TermManager.rebuildInstanceMap();
    slaves.add(slave);
    slave.getContent().setFontSize(content.getFontSize());

    // With renderPrimary false the layout calls renderContent(null), which renders the slaves and
    // link pane but leaves the master as it is.
    renderPrimary = false;
    renderFlag = true;
    doWindowLayout();
    renderPrimary = true;
  }

  /**
   * Unregisters the slave and removes its pane from the layout without rendering again.
   */
  public void dropSlaveText(SlaveText slave)
  {
    TextManager.unregister(slave);
    slaves.remove(slave);
    slave = null;

    // suppress rendering for a moment
    renderFlag = false;
    doWindowLayout();
    renderFlag = true;
  }

  // rebuild the text panel with the master, slave and link panes
  public void doWindowLayout()
  {
    textPanel.removeAll();

    int add = (linkTool == null) ? 1 : 2;

    if (split == VERTICAL)
      textPanel.setLayout(new GridLayout(1, slaves.size() + add));
    else
      textPanel.setLayout(new GridLayout(slaves.size() + add, 1));

    textPanel.add(new JScrollPane(content));
    Iterator iterator = slaves.iterator();

    while (iterator.hasNext())
    {
      SlaveText s = (SlaveText)iterator.next();
      textPanel.add(new JScrollPane(s.getContent()));
    }

    if (linkTool != null)
      textPanel.add(new JScrollPane(linkContent));

    textPanel.validate();

    // The else belongs to the inner test: when rendering is allowed, renderPrimary chooses between
    // a full render and a slave-and-link render.
    if (renderFlag)
      if (renderPrimary)
         renderContent(content);
      else
        renderContent(null);
  }

  /**
   * Toggle whether tags should be drawn in all the panels
   */

  public void toggleShowTags()
  {
    content.toggleShowTags();

    Iterator iterator = slaves.iterator();

    while (iterator.hasNext())
    {
      SlaveText slave = (SlaveText)iterator.next();
      slave.getContent().toggleShowTags();
    }

    if (linkTool != null)
      linkContent.toggleShowTags();

    // The redraw after the toggle keeps the current highlight instead of clearing it.
    preserveHighlight = true;
    renderContent(content);
  }

  /**
   * Toggle whether rendered 'views' should be drawn in the tree.
   */

  public void toggleTreeView()
  {
    // Flips the renderer's view mode; redrawTree then redraws the tree in the new mode.
    renderer.setRenderedView(!renderer.getRenderedView());
    redrawTree();
  }

  /****************************
   * SELECT NODE VIA XPATH    *
   ***************************/

  public void selectXPath()
  {
    if (xpathQ == null)
    {
      xpathQ = new QChooser(10, false);
      // The chooser's action hides the dialog when isEnergized reports true, which lets setVisible
      // return below.
      xpathQ.addActionListener(new ActionListener()
      {
        public void actionPerformed (ActionEvent ae)
        {
          if (xpathQ.isEnergized())
            xpathDialog.setVisible(false);
        }
      });
    }

    JLabel title = new JLabel(messages.getString("SelectXPath"));
    JOptionPane pane = new JOptionPane(new Object[] {title, xpathQ},
                                       JOptionPane.PLAIN_MESSAGE,
                                       JOptionPane.OK_CANCEL_OPTION,
                                       null, null);
    xpathDialog = pane.createDialog(this, messages.getString("Selection"));
    xpathDialog.setVisible(true);
    xpathDialog.dispose();

    Object retValue = pane.getValue();

    // The option pane's value is an Integer option for the buttons, or null when the dialog closes
    // without a choice; only an explicit OK continues.
    if (retValue instanceof Integer)
    {
      int ret = ( (Integer) pane.getValue()). intValue();

      if (ret == JOptionPane.CANCEL_OPTION ||
          ret == JOptionPane.CLOSED_OPTION)
        return;
    }
    else if (retValue == null)
      return;

    String xpath = (String)xpathQ.getSelectedItem();

    if (xpath.equals(""))
      return;

    xpathQ.addToHistory(xpath);

    NodeList nl = null;

    try
    {
      // One CachedXPathAPI is kept across queries, built on first use; the context node is the
      // document element.
      if (xpathAPI == null)
        xpathAPI = new CachedXPathAPI();
      XObject xobj = xpathAPI.eval(doc, xpath, doc.getDocumentElement());
      String desc = null;

      // Only node sets go on to selection; every other result type is shown in a message and the
      // method returns.
      switch(xobj.getType())
      {
      case XObject.CLASS_NULL:
           desc = "result is null"; break;
      case XObject.CLASS_UNKNOWN:
           desc = "result is of unknown type"; break;
      case XObject.CLASS_BOOLEAN:
           desc = "result is boolean: " + xobj.bool(); break;
      case XObject.CLASS_NUMBER:
           desc = "result is a number: " + xobj.num(); break;
      case XObject.CLASS_STRING:
           desc = "result is a string: '" + xobj.str() + "'"; break;
      case XObject.CLASS_NODESET:
           break;
      case XObject.CLASS_RTREEFRAG:
           desc = "result is a result tree fragment (not yet supported)";
           break;
      case XObject.CLASS_UNRESOLVEDVARIABLE:
           desc = "result is an unresolved variable"; break;
      default:
           desc = "XALAN has returned an invalid result type!"; break;
      }

      if (desc != null)
      {
        System.err.println("XPath: " + desc);
        JOptionPane.showMessageDialog(null, desc, "XPath result",
                                      JOptionPane.PLAIN_MESSAGE);
        return;
      }

      nl = xobj.nodelist();
    }
    catch (Throwable t)
    {
      getToolkit().beep();
      CommonGUI.errorDialogP("XPathError", null, this);
      return;
    }

    List pathList = new ArrayList();

    for (int i = 0; i < nl.getLength(); i++)
    {
      Node n = nl.item(i);

      if (n == null)
        continue;

      // Element nodes are used as they are and text nodes are replaced by their nearest element
      // ancestor. Other node types, attributes for example, are skipped.
      switch (n.getNodeType())
      {
      case Node.ELEMENT_NODE: pathList.add(makePath(n)); break;
      case Node.TEXT_NODE:
        while ((n = n.getParentNode()).getNodeType() != Node.ELEMENT_NODE) ;
        pathList.add(makePath(n));
      }
    }

    // cut tree paths at their first container and drop duplicate nodes
    List uniquePaths = new ArrayList();
    Map  uniqueNodeTest = new HashMap();

    for (int i = 0; i < pathList.size(); i++)
    {
      TreePath path  = (TreePath)pathList.get(i);
      Node     n = (Node)path.getLastPathComponent();
      Object[] pathArray = path.getPath();

      // Walking from the root, each path is cut at its first container node. Nodes with no
      // container on their path keep their full path, and only the first path found for each node
      // is kept.
      for (int j = 0; j < pathArray.length; j++)
      {
        n = (Node)pathArray[j];

        if (spec.isContainer(n))
        {
          Object[] newPathArray = new Object[j + 1];
          System.arraycopy(pathArray, 0, newPathArray, 0, j + 1);
          path = new TreePath(newPathArray);
          break;
        }
      }

      if (uniqueNodeTest.get(n) == null)
      {
        uniqueNodeTest.put(n, Boolean.TRUE);
        uniquePaths.add(path);
      }
    }

    paths = (TreePath[])uniquePaths.toArray(new TreePath[uniquePaths.size()]);

    MessageFormat mf =
      new MessageFormat(messages.getString("SelectedNodes"));

    status(mf.format(new Object[] {new Integer(paths.length) }), INFO);
    // The sorted-out paths become the new view, which selects and renders them.
    setView(paths);
  }

  /***********************************************
   * IMPLEMENT MULTIPLE VIEW INTERFACE           *
   **********************************************/

  public ArborPanel getArborPanel()
  {
    return this;
  }

  /**
   * Add a content update listener. This listener is used in
   * ContentFrame as well.
   */
  public void addContentUpdateListener(ContentUpdateListener listener)
  {
    listeners.add(listener);
  }

  /**
   * Remove a content update listener
   */
  public void removeContentUpdateListener(ContentUpdateListener listener)
  {
    listeners.remove(listener);
  }

  /**
   * Fire a ContentUpdateEvent to alert that the ArborPanel has
   * changed. The type of event is specified with the
   * <code>eventID</code> (See ContentUpdateEvent constants).
   */
  public void fireContentUpdateEvent(int eventID)
  {
    Iterator iterator = listeners.iterator();
    ContentUpdateEvent evt = new ContentUpdateEvent(this, eventID, null);
    while (iterator.hasNext()) {
      ContentUpdateListener listener =
          (ContentUpdateListener)iterator.next();
      listener.contentUpdated(evt);
    }
  }

  /**
   * Fire a ContentUpdateEvent to alert that the ArborPanel has
   * changed, but only if this part of the window is marked
   * with locator <code>locator</code>
   */
  public void fireContentUpdateEventIfLocatorPresent(String locator)
  {
    if (this.locator.equals(locator))
    {
      fireContentUpdateEvent(ContentUpdateEvent.NEW_HIGHLIGHTS);
      return;
    }

    Iterator iterator = slaves.iterator();

    while (iterator.hasNext())
    {
      ContentOwner slave = (ContentOwner)iterator.next();

      if (slave.getLocator().equals(locator))
      {
        fireContentUpdateEvent(ContentUpdateEvent.NEW_HIGHLIGHTS);
        return;
      }
    }
  }

  /**
   * Repaints highlights in the master, every slave and the link pane. Does nothing before the
   * master pane exists.
   */
  public void repaintHighlights()
  {
    if (content == null)
      return;

    content.repaintHighlights();

    Iterator iterator = slaves.iterator();

    while (iterator.hasNext())
    {
      SlaveText slave = (SlaveText)iterator.next();
      slave.getContent().repaintHighlights();
    }

    if (linkTool != null)
      linkContent.repaintHighlights();

    // the frames showing this text follow (ContentFrame, NEW_COLORS)
    fireContentUpdateEvent(ContentUpdateEvent.NEW_COLORS);
  }

  public void setDisplay()
  {
    // The options display gets a parent frame only when the agent is an ArborApplication.
    JFrame f = (agent instanceof ArborApplication) ?
               (JFrame)agent : null;
    TextManager.getDisplay().displayOptions(f);
  }

  /**
   * Redraw the main tree, displaying the fact that
   * one or more of the edges of the tree may no
   * longer point to the same node.
   */
  public void redrawTree()
  {
    // model.reload collapses the tree, so the selection and the expanded descendants of the root
    // are saved first and restored afterwards.
    TreePath[] savedPaths = paths;
    TreePath rootPath = new TreePath(model.getRoot());
    Enumeration expandedPaths =
        getTree().getExpandedDescendants(rootPath);

    // prevent forced renders
    renderFlag = false;
    renderer.flushCache();

    Language ml = LanguageManager.getLanguageByID(mainLang);
    orientation = ml.getOrientation();
    tree.setComponentOrientation(orientation);
    treeScroller.setComponentOrientation(orientation);

    content.setComponentOrientation(orientation);
    content.setStyleContext(content.defineStyles());
    contentScroller.setComponentOrientation(orientation);

    model.reload();
    expandPaths(expandedPaths);

    paths = savedPaths;
    setView(savedPaths);
  }

  public DOMTreeCellRenderer getRenderer()
  {
    return renderer;
  }

  /**
   * Whenever a change to the master DOM is made,
   * this routine should be called to update the
   * current TreePath[] paths which is used to
   * redraw the ContentPane.
   */
  public void updatePaths(Node source, Node target)
  {
    List pathList = new ArrayList();

    for (int i = 0; i < paths.length; i++) {
      Node node = (Node)(paths[i].getLastPathComponent());

      if (node == source) {
        pathList.add(makePath(target));
      }
      else if (node.getParentNode() != source) {
        pathList.add(paths[i]);
      }
    }

    paths = (TreePath[])pathList.toArray(new TreePath[pathList.size()]);
  }

  /**
   * Set the node remapping table which maps change target roots
   * with their parent nodes.
   */
  public void exposeNodeRemapping(Map nodeRemapping) {
    this.nodeRemapping = nodeRemapping;
  }

  /**
   * Remap the node if it is source of a change.
   */
  public Node remapNode(Node source) {
    if (nodeRemapping == null)
      return source;
    Node target = (Node)nodeRemapping.get(source);
    if (target != null)
      return target;
    return source;
  }

  /**
   * Acquire the edit lock. Throws if the lock
   * is already held.
   */
  public void acquireEditLock() throws IllegalEditException
  {
    if (editLock)
        throw new IllegalEditException("Illegal edit lock acquisition attempt");
    editLock = true;
  }

  /**
   * Release the edit lock.
   */
  public void releaseEditLock() throws IllegalEditException
  {
    if (!editLock)
        throw new IllegalEditException("Attempt to release lock, but none acquired");
    editLock = false;
  }

  /**
   * Are we allowed to edit the document at this time?
   */
  public boolean hasEditLock() {
    return editLock;
  }

  /**
   * Set the edit register to the given newly created list.
   */
  public void exposeEditRegister(List editRegister) {
    this.editRegister = editRegister;
  }

  /**
   * Get the edit register of the current panel
   */
  public List getEditRegister() {
    return editRegister;
  }

  /**
   * Get the ArborAgent associated with this panel.
   * @return agent the agent
   */
  public ArborAgent getArborAgent() {
    return agent;
  }

  /**
   * Display document information for the given ContentOwner.
   */
  public void showInfo (ContentOwner owner, Container parent)
  {
      String message = "Author: " + owner.getAuthor() + "\n"
                     + "Title: " + owner.getTitle()  + "\n"
                     + "Locator: " + owner.getLocator() + "\n"
                     + "Filename: " + owner.getXMLFilename() + "\n"
                     + "Language: "
                     + LanguageManager.getLanguageByID(owner.getLanguage()) + "\n"
                     + "Docspec: "
                     + DocSpecManager.describeDocSpec(owner.getDocument()) + "\n"
                     + "Modified: " + ((owner.isDirty()) ? "yes" : "no");

       JOptionPane.showMessageDialog(parent, message,
                                     "Info",
                                     JOptionPane.PLAIN_MESSAGE);
  }

  /**
   * load the linked nodes.
   */

  public void loadLinked()
  {
    if (linkTool != null)
      return;

    linkTool = new LinkTool(this, doc);
    if (linkContent != null)
        linkContent.cleanup();

    linkContent = new ContentRenderPane(this, null, false, true);
    linkContent.setComponentOrientation(orientation);
    linkContent.setStyleContext(linkContent.defineStyles());
    linkContent.setFontSize(content.getFontSize());
    linkContent.setBlankLineMode(true);
    linkContent.markAsLinkPane(true);
    linkContent.addFocusListener(this);
    content.setLinkTool(linkTool);

    renderFlag = false;
    doWindowLayout();
    renderFlag = true;
    // With a link pane present this copies the master's tag setting and renders once.
    synchronizeShowTags();
  }

  /**
   * clear the linked nodes
   */

  public void clearLinked()
  {
    linkTool = null;

    if (linkContent != null)
    {
      linkContent.abort();
      linkContent.clear();
      Container parent = linkContent.getParent();
      parent.removeAll();
      if (parent instanceof ComponentListener)
        linkContent.removeComponentListener((ComponentListener)parent);
      linkContent.cleanup();
    }

    linkContent = null;
    content.setLinkTool(null);

    renderFlag = false;
    doWindowLayout();
    renderFlag = true;
  }

  /**
   * Given a node pointer, return an array of pointers from the
   * document root to the node.
   */
  public static TreePath makePath(Node n)
  {
    LinkedList nl = new LinkedList();

    nl.add(n);

    while ((n = n.getParentNode()).getNodeType() == Node.ELEMENT_NODE)
      nl.addFirst(n);

    return new TreePath(nl.toArray());
  }

  /**
   * Receive new selection paths and set to be rendered
   * inside of newContent.
   */

  public void setView(TreePath[] newPaths, ContentRenderPane newContent)
  {
      if (newPaths.length == 0)
      {
        renderFlag = true;
        return;
      }

      abortAllRendering();
      paths = newPaths;
      leadPath = paths[0];
      tree.scrollPathToVisible(leadPath);
      // Collapses the tree to the root level, then opens and selects just the new paths.
      adjustTree(0, false);

      if (content != null)
      {
        newContent.setFontSize(content.getFontSize());
        content.cleanup();
      }

      content = newContent;
      if (agent instanceof ArborApplication)
        ((ArborApplication)agent).setToggleTags(content.getShowTags());
      renderPrimary = false;
      renderFlag = true;
      // The new pane reaches the layout through clearLinked, which also drops any link pane;
      // clearLinked turns off renderFlag around its layout, so nothing renders here.
      clearLinked();
      renderPrimary = true;
  }

  /**
   * Receive new selection paths and set to be rendered
   * in the current content pane.
   */
  public void setView(TreePath[] newPaths)
  {
    if (newPaths == null || newPaths.length == 0)
    {
      renderFlag = true;
      return;
    }

    abortAllRendering();
    paths = newPaths;
    leadPath = paths[0];
    tree.scrollPathToVisible(leadPath);
    adjustTree(0, false);
    renderFlag = true;
    renderContent (content);
  }

  /**
   * as above, but selects the paths without collapsing
   * the tree to its top level.
   */
  public void setViewAndPreserveExpansionState(TreePath[] newPaths)
  {
    if (newPaths == null || newPaths.length == 0)
    {
      renderFlag = true;
      return;
    }

    abortAllRendering();
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    paths = newPaths;
    leadPath = paths[0];
    // Setting the selection here leaves other expanded branches open, unlike adjustTree.
    tree.setSelectionPaths(paths);

    sortPaths();
    tree.scrollPathToVisible(leadPath);
    renderFlag = true;
    renderContent (content);
    setCursor(Cursor.getDefaultCursor());
  }

  /**
   * keepHighlight is consumed by the next renderContent call, which setView makes.
   */
  public void setView(TreePath[] newPaths, boolean keepHighlight)
  {
      preserveHighlight = keepHighlight;
      setView(newPaths);
  }

  /**
   * Add to the selected paths.
   */

  public void addToView(TreePath[] newPaths, boolean keepHighlight)
  {
      if (newPaths.length == 0)
      {
          return;
      }

      preserveHighlight = keepHighlight;
      abortAllRendering();
      if (paths == null) {
        paths = newPaths;
      }
      else {
        // merge paths
        TreePath[] unionPaths =
            new TreePath[paths.length + newPaths.length];
        System.arraycopy(paths, 0, unionPaths, 0, paths.length);
        System.arraycopy(newPaths, 0, unionPaths, paths.length,
                         newPaths.length);
        paths = unionPaths;
      }

      leadPath = newPaths[0];
      tree.scrollPathToVisible(leadPath);
      adjustTree(0, false);
      renderFlag = true;
      renderContent (content);
  }

  public void addToView(TreePath[] newPaths)
  {
      addToView(newPaths, false);
  }

  public void setUndoState(UndoState undoState)
  {
      this.undoState = undoState;
  }

  public UndoState getUndoState()
  {
      return undoState;
  }


  /* STOP ALL RENDERING */

  private void abortAllRendering()
  {
    content.abort();

    Iterator iterator = slaves.iterator();

    while (iterator.hasNext())
      ((SlaveText)iterator.next()).getContent().abort();

    if (linkContent != null)
      linkContent.abort();
  }

  /**
   * Scroll to make this path visible
   * @param path the TreePath to make visible
   */
  public void makeVisible(TreePath path)
  {
    tree.scrollPathToVisible(path);
  }

  public QueryTable getQueryTable()
  {
    return qTable;
  }

  public EntityHelper getEntityHelper()
  {
    return entityHelper;
  }

  public void addToCatalog()
  {
    Catalog catalog = DOMParserWrapper.getCatalog();
    catalog.add(locator,
                docBase + xmlFilename,
                "text",
                author,
                title,
                getArborAgent());
  }

  /*********************
   * WRITE TO STATUSBAR *
   ********************/

  public void status(String message, int priority)
  {
    if (message == null || message.length() == 0)
       return;

    System.out.println (message);

    if (priority >= DEBUG)
    {
      statusBar.setText(" " + message);
      recentStatus = true;

      if (! isValid())
        validate();

      if (isShowing())
      {
        // paintImmediately redraws the bar right away, so messages show up during long work on the
        // event thread.
        statusBar.paintImmediately(statusBar.getVisibleRect());
        repaint();

        JFrame parent = (JFrame)SwingUtilities.getAncestorOfClass
            (JFrame.class, this);

        if (parent != null)
        {
          JMenuBar menuBar = parent.getJMenuBar();

          if (menuBar != null)
            menuBar.repaint();
        }
      }
    }
  }

  public Perl5Util getPerlRE()
  {
    return perlRE;
  }

  public Clipboard getClipboard()
  {
    return clip;
  }

  /** delegate returning rows to treerowmapper */

  public int[] getRowsForPaths(TreePath[] paths)
  {
    RowMapper rowMapper = tree.getSelectionModel().getRowMapper();
    return rowMapper.getRowsForPaths(paths);
  }

  /* BACKCHECK THE CONTENT PANES FOR SHOWTAG SETTINGS */

  public void synchronizeShowTags()
  {
    boolean tagState = content.getShowTags();

    Iterator iterator = slaves.iterator();

    while (iterator.hasNext())
    {
      ContentOwner co = (ContentOwner)iterator.next();
      co.getContent().setShowTags(tagState);
    }

    if (linkContent != null)
      linkContent.setShowTags(tagState);

    if (slaves.size() > 0 || linkContent != null)
       renderContent(content);
  }

  /* INTERFACE ACTIONLISTENER */

  class TimerListener implements ActionListener      // after X timeout
  {
    public void actionPerformed (ActionEvent ae)
    {
      if (! recentStatus)
        statusBar.setText(" ");

      recentStatus = false;
    }
  }

  /**
   * Stops the timer and disposes each morphology window and pane. Afterwards agent, content,
   * linkContent and slaves are null, so methods that use them fail until initDocument or refresh
   * runs again.
   */
  public void cleanup()
  {
    timer.stop();

    if (content != null) {
      MorphologyTool morph = content.getMorphology();
      if (morph != null) {
        morph.setVisible(false);
        morph.dispose();
      }
      content.cleanup();
    }

    if (linkContent != null)
    {
      MorphologyTool morph = linkContent.getMorphology();
      if (morph != null) {
        morph.setVisible(false);
        morph.dispose();
      }
      linkContent.cleanup();
    }

    if (slaves != null)
    {
      Iterator iterator = slaves.iterator();

      while (iterator.hasNext())
      {
        SlaveText slave = (SlaveText)iterator.next();
        TextManager.unregister(slave);
        MorphologyTool morph = slave.getContent().getMorphology();

        if (morph != null)
        {
          morph.setVisible(false);
          morph.dispose();
        }

        slave.getContent().cleanup();
      }
    }

    if (tree != null)
       tree.removeKeyListener(keyListener);

    keyListener = null;
    agent = null;

    if (content != null)
      content.removeFocusListener(this);

    content = null;
    linkContent = null;
    slaves = null;
  }

  /**
   * Only records the flag; refresh and showInfo read it through isDirty.
   */
  public void setDirty (boolean value)
  {
      dirty = value;
  }

  public boolean isDirty()
  {
      return dirty;
  }

  public File getSaveFile()
  {
      return saveFile;
  }

  public void setSaveFile (File file)
  {
      saveFile = file;
  }

  /**
   * Forwards to the agent only when it is an ArborApplication.
   */
  public void registerEdit()
  {
      if (agent instanceof ArborApplication)
          ((ArborApplication)agent).registerEdit();
  }

  public void unregisterEdit()
  {
      if (agent instanceof ArborApplication)
          ((ArborApplication)agent).unregisterEdit();
  }

  public void undoEdits() {
    // Any pane takes back the pending edits, which all panes share; only without them is the
    // last commit taken back, by the first pane.
    if (editLock) {
      content.undoEdit();
      return;
    }
    Iterator iterator = slaves.iterator();

    while (iterator.hasNext()) {
      SlaveText slave = (SlaveText)iterator.next();
      slave.getContent().undoEdit();
    }

    content.undoEdit();
  }

  /**
   * Saves edits in the master first, then in each slave in list order.
   */
  public void commitEdits() {
    content.saveEdits();

    Iterator iterator = slaves.iterator();

    while (iterator.hasNext()) {
      SlaveText slave = (SlaveText)iterator.next();
      slave.getContent().saveEdits();
    }
  }

  public String toString()
  {
    return "ArborPanel(locator = '" + locator + "')";
  }
}
