package unnamed;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Highlighter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.tree.TreePath;

import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * The JTextPane in which the selected nodes of an XML document are rendered: through the
 * DocSpec of their document (text before and after elements, styles, filters), the display
 * filter of their language, with or without tags. The document is built in a worker thread
 * and shown when done; find hits and term instances are highlighted on it.
 */
public class ContentRenderPane extends JTextPane
{
  // character attribute that carries the element of an xlink:href
  private static final String LINK = "xlink";

  private ContentOwner owner;
  private String xmlFilename;
  private boolean foreign;
  private MorphologyTool morph;
  private boolean sharedMorph;
  private AsyncStyledEditorKit kit;
  private StyleContext styles;
  private int fontSize;
  private boolean showTags = true;
  private boolean blankLineMode, resultsMode, linkPane, dropInProgress;
  private LinkTool linkTool;
  private Node[] linkingNodes;
  private Node[] nodes = new Node[0]; // the nodes rendered, or being rendered
  private boolean rendered;           // the document shows the nodes
  private List offsets = new ArrayList();  // DOMTextOffset of each rendered text node, in order
  private Map textOffsets = new HashMap(); // text node -> its DOMTextOffset
  private Map sources = new HashMap();     // text node -> its value when rendered
  private Map ranges = new HashMap();      // rendered node -> int[] {start, end}
  private HighlightState highlightState;
  private volatile Job worker;
  private List findTags = new ArrayList(), termTags = new ArrayList();
  private Object wordTag;
  private Map termPainters = new HashMap(); // colour id -> BoxHighlightPainter
  private FillPainter findPainter = new FillPainter(getColor("colors.find"));
  private FillPainter wordPainter = new FillPainter(getColor("colors.word"));
  private List pendingEdits = new ArrayList(); // edits not yet committed

  private MouseAdapter mouse = new MouseAdapter() {
    public void mouseClicked(MouseEvent e)
    {
      clicked(e);
    }
  };

  public ContentRenderPane(ContentOwner owner, String xmlFilename, boolean master, boolean foreign)
  {
    this(owner, xmlFilename, master, foreign, null, false);
  }

  /**
   * master: the master pane of an ArborPanel; foreign: the nodes may come from other documents
   * (the link pane). morph, if shared, belongs to another pane.
   */
  public ContentRenderPane(ContentOwner owner, String xmlFilename, boolean master, boolean foreign,
    MorphologyTool morph, boolean shared)
  {
    this.owner = owner;
    this.xmlFilename = xmlFilename;
    this.foreign = foreign;
    // A text's master pane has its morphology from the start: lemmatized search asks it for forms.
    this.morph = (morph == null && master) ? new MorphologyTool(owner) : morph;
    sharedMorph = shared;
    setEditorKit(kit = new AsyncStyledEditorKit());
    setEditable(false);
    fontSize = TextManager.getProperty("fontsize", 12);
    setStyleContext(defineStyles());
    new ContentPaneDropTarget(this);
    addMouseListener(mouse);
  }

  /** The colour of a setting such as colors.find or colors.term3; gray if it is not a colour. */
  public static Color getColor(String key)
  {
    try {
      return Color.decode(TextManager.getProperty(key, ""));
    } catch (NumberFormatException e) {
      return Color.gray;
    }
  }

  public int getFontSize()
  {
    return fontSize;
  }

  public void setFontSize(int size)
  {
    fontSize = size;
    StyleConstants.setFontSize(styles.getStyle("base"), size);
    if (rendered)
      render(nodes, true);
  }

  /**
   * "base" for the paragraphs (font, size, alignment of the orientation; the default style is
   * the look and feel's), "tag" for tags and "link" for elements with an xlink:href.
   */
  public StyleContext defineStyles()
  {
    StyleContext sc = new StyleContext();
    Style base = sc.addStyle("base", null);
    StyleConstants.setFontFamily(base, TextManager.getProperty("fontname", "SansSerif"));
    StyleConstants.setFontSize(base, fontSize);
    StyleConstants.setAlignment(base, getComponentOrientation().isLeftToRight() ?
                                StyleConstants.ALIGN_LEFT : StyleConstants.ALIGN_RIGHT);
    StyleConstants.setForeground(sc.addStyle("tag", null), Color.gray);
    Style link = sc.addStyle("link", null);
    StyleConstants.setForeground(link, Color.blue);
    StyleConstants.setUnderline(link, true);
    return sc;
  }

  /** Uses the styles from now on; the content is dropped until the next render. */
  public void setStyleContext(StyleContext sc)
  {
    abort();
    styles = sc;
    zapAllHighlights();
    kit.flushViews();
    setDocument(newDocument());
    rendered = false;
  }

  private DefaultStyledDocument newDocument()
  {
    DefaultStyledDocument d = new DefaultStyledDocument(styles);
    d.setLogicalStyle(0, styles.getStyle("base"));
    d.putProperty(TextAttribute.RUN_DIRECTION, getComponentOrientation().isLeftToRight() ?
                  TextAttribute.RUN_DIRECTION_LTR : TextAttribute.RUN_DIRECTION_RTL);
    return d;
  }

  public void render(TreePath[] paths, boolean b)
  {
    Node[] n = new Node[paths.length];
    for (int i = 0; i < paths.length; i++)
      n[i] = (Node)paths[i].getLastPathComponent();
    render(n, b);
  }

  public void render(TreePath path, boolean b)
  {
    render(new TreePath[] {path}, b);
  }

  /**
   * Renders the nodes in order, each with its descendants; a node inside another of them is
   * already rendered there. The document is built in the background.
   */
  public void render(Node[] nodes, boolean b)
  {
    abort();
    this.nodes = nodes == null ? new Node[0] : nodes;
    Job job = new Job(this.nodes);
    worker = job;
    job.start();
  }

  /** Shows what a job built, unless it was aborted, and paints the highlights. */
  private void show(Job job)
  {
    if (worker != job)
      return;
    worker = null;
    zapAllHighlights();
    kit.flushViews();
    setDocument(job.d);
    offsets = job.offsets;
    textOffsets = job.textOffsets;
    sources = job.sources;
    ranges = job.ranges;
    rendered = true;
    paintFindHighlights();
    paintHighlights(false);
    setCaretPosition(0);
  }

  /** One render: builds a new document for the nodes. */
  private class Job extends Thread
  {
    Node[] nodes;
    DocSpec[] specs;
    String[] langs;
    DefaultStyledDocument d = newDocument();
    Perl5Util perlRE = new Perl5Util();
    List offsets = new ArrayList();
    Map textOffsets = new HashMap(), sources = new HashMap(), ranges = new HashMap();
    AttributeSet tag = styles.getStyle("tag");
    String startTag = getComponentOrientation().isLeftToRight() ? "<" : "\u202d<";
    String endTag = getComponentOrientation().isLeftToRight() ? ">" : ">\u202c";
    boolean tags = showTags, blankLines = blankLineMode;
    DocSpec spec;
    String mainLang, left, left2;
    List filters;
    TreeWalker walker;
    boolean markGrapheme;

    Job(Node[] nodes)
    {
      this.nodes = nodes;
      specs = new DocSpec[nodes.length];
      langs = new String[nodes.length];
      for (int i = 0; i < nodes.length; i++) {
        specs[i] = DocSpecManager.getDocSpec(nodes[i].getOwnerDocument());
        langs[i] = ownerOf(nodes[i]).getLanguage();
      }
    }

    public void run()
    {
      build();
      SwingUtilities.invokeLater(new Runnable() {
        public void run()
        {
          show(Job.this);
        }
      });
    }

    void build()
    {
      Set all = new HashSet(Arrays.asList(nodes));
      for (int i = 0; i < nodes.length && worker == this; i++) {
        Node n = nodes[i];
        Node p = n.getParentNode();
        while (p != null && !all.contains(p))
          p = p.getParentNode();
        if (p != null)
          continue;
        if (d.getLength() > 0)
          insert(blankLines ? "\n\n" : "\n", null);
        Document doc = n.getOwnerDocument();
        spec = specs[i];
        mainLang = langs[i];
        walker = ((DocumentTraversal)doc).createTreeWalker(doc.getDocumentElement(),
                                                           NodeFilter.SHOW_ELEMENT, null, true);
        left = left2 = "";
        filters = null;
        markGrapheme = false;
        renderNode(n, spec.getNodeLang(n, mainLang), SimpleAttributeSet.EMPTY);
      }
    }

    void renderNode(Node n, String lang, AttributeSet attrs)
    {
      if (worker != this)
        return;
      int start = d.getLength();
      if (n.getNodeType() == Node.TEXT_NODE) {
        Language l = LanguageManager.getLanguageByID(lang);
        String text = l.filter(DocSpec.trim(n.getNodeValue()));
        if (filters != null)
          for (Iterator i = filters.iterator(); i.hasNext(); ) {
            String rule = (String)i.next();
            try {
              String newText = perlRE.substitute(rule, text);
              if (newText != null)
                text = newText;
            } catch (Exception e) {
              System.err.println("ERROR applying rule " + rule + " from docspecs.");
            }
          }
        DOMTextOffset o = new DOMTextOffset(start, n, text.length(), l);
        offsets.add(o);
        textOffsets.put(n, o);
        sources.put(n, n.getNodeValue());
        insert(text, attrs);
      } else if (n.getNodeType() == Node.ELEMENT_NODE) {
        Element e = (Element)n;
        String name = spec.getResolvedName(e);
        String parent = spec.getResolvedName(e.getParentNode());
        if (parent == null)
          parent = "";
        walker.setCurrentNode(e);
        Node next = walker.nextNode();
        String right = next != null ? spec.getResolvedName(next) : "";
        next = next != null ? walker.nextNode() : null;
        String right2 = next != null ? spec.getResolvedName(next) : "";

        SimpleAttributeSet a = new SimpleAttributeSet(attrs);
        addStyle(a, spec.getStyleForElement(name, parent, left2, left, right, right2, e));
        addStyle(a, spec.getExtraStyleForElement(name, parent, left2, left, right, right2, e));
        if (!e.getAttribute("xlink:href").equals("")) {
          addStyle(a, styles.getStyle("link"));
          a.addAttribute(LINK, e);
        }
        // separators as Amalgamation.getNodeText makes them
        if (spec.isWordSeparator(e)) {
          insert(" ", attrs);
          markGrapheme = false;
        } else if (markGrapheme) {
          insert(spec.getGraphemeSeparatorSymbol(), attrs);
          markGrapheme = false;
        }
        if (spec.isGraphemeSeparator(e))
          markGrapheme = true;

        insert(spec.renderBeforeElement(name, parent, left2, left, right, right2, e, perlRE), a);
        if (tags)
          insert(startTag + e.getNodeName() + attributeList(e) + (e.hasChildNodes() ? "" : "/")
                 + endTag, tag);
        List saved = filters;
        List newFilters = spec.getFiltersForTextInElement(name, parent, left2, left, right, right2, e);
        if (newFilters != null)
          filters = newFilters;
        NodeList nl = e.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
          Node c = nl.item(i);
          // an element may name its own language, as a subcontainer does
          renderNode(c, c.getNodeType() == Node.ELEMENT_NODE ? spec.getNodeLang(c, mainLang) : lang, a);
        }
        filters = saved;
        left2 = left;
        left = name;
        if (tags && e.hasChildNodes())
          insert(startTag + "/" + e.getNodeName() + endTag, tag);
        insert(spec.renderAfterElement(name, parent, left2, left, right, right2, e, perlRE), a);
      }
      ranges.put(n, new int[] {start, d.getLength()});
    }

    void insert(String s, AttributeSet a)
    {
      if (s == null || s.length() == 0)
        return;
      try {
        d.insertString(d.getLength(), s, a);
      } catch (BadLocationException e) { } // at the end, cannot happen
    }
  }

  /** Adds the attributes of a docspec style, not its name or parent. */
  private static void addStyle(SimpleAttributeSet a, AttributeSet style)
  {
    if (style == null)
      return;
    for (Enumeration e = style.getAttributeNames(); e.hasMoreElements(); ) {
      Object key = e.nextElement();
      if (key != StyleConstants.NameAttribute && key != StyleConstants.ResolveAttribute)
        a.addAttribute(key, style.getAttribute(key));
    }
  }

  private static String attributeList(Element e)
  {
    StringBuffer buf = new StringBuffer();
    NamedNodeMap attributes = e.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++)
      buf.append(" ").append(attributes.item(i).getNodeName()).append("=\"")
         .append(attributes.item(i).getNodeValue()).append("\"");
    return buf.toString();
  }

  /** The loaded text a node belongs to; the pane's owner if none. */
  private ContentOwner ownerOf(Node n)
  {
    if (!foreign || n.getOwnerDocument() == owner.getDocument())
      return owner;
    for (int i = 0; i < TextManager.textCount(); i++)
      if (TextManager.get(i).getDocument() == n.getOwnerDocument())
        return TextManager.get(i);
    return owner;
  }

  public void setHighlightState(HighlightState hs)
  {
    highlightState = hs;
  }

  public boolean isBusy()
  {
    return worker != null;
  }

  public void abort()
  {
    worker = null;
  }

  public void clear()
  {
    abort();
    nodes = new Node[0];
    zapAllHighlights();
    offsets = new ArrayList();
    textOffsets = new HashMap();
    sources = new HashMap();
    ranges = new HashMap();
    kit.flushViews();
    setDocument(newDocument());
  }

  public void cleanup()
  {
    clear();
    removeMouseListener(mouse);
    linkTool = null;
    linkingNodes = null;
    highlightState = null;
  }

  /** Opens the links (xlink:href) in the rendered nodes. */
  public void openExternalLinks()
  {
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i].getNodeType() != Node.ELEMENT_NODE || !renderedAtTop(nodes[i]))
        continue;
      Element e = (Element)nodes[i];
      if (!e.getAttribute("xlink:href").equals(""))
        new XLink(e).open(owner);
      NodeList nl = e.getElementsByTagName("*");
      for (int j = 0; j < nl.getLength(); j++)
        if (!((Element)nl.item(j)).getAttribute("xlink:href").equals(""))
          new XLink((Element)nl.item(j)).open(owner);
    }
  }

  /** True if the node was rendered as a node of its own, not only inside a rendered ancestor. */
  private boolean renderedAtTop(Node n)
  {
    return ranges.containsKey(n) && !ranges.containsKey(n.getParentNode());
  }

  /** A pane with the same owner, settings and nodes; it renders them when asked (rerenderIfNeeded). */
  public ContentRenderPane replicate(boolean b)
  {
    ContentRenderPane c = new ContentRenderPane(owner, xmlFilename, false, foreign);
    c.setComponentOrientation(getComponentOrientation());
    c.fontSize = fontSize;
    c.setStyleContext(c.defineStyles());
    c.showTags = showTags;
    c.blankLineMode = blankLineMode;
    c.resultsMode = resultsMode;
    c.highlightState = highlightState;
    c.nodes = nodes.clone();
    return c;
  }

  public void toggleShowTags()
  {
    showTags = !showTags;
  }

  public boolean getShowTags()
  {
    return showTags;
  }

  public void setShowTags(boolean show)
  {
    showTags = show;
  }

  public void setBlankLineMode(boolean b)
  {
    blankLineMode = b;
  }

  /** Each node is a search hit: a click on one shows it in the tree of the text. */
  public void setResultsMode(boolean b)
  {
    resultsMode = b;
  }

  /** The pane shows the targets of links: a click on one shows its link in the tree. */
  public void markAsLinkPane(boolean b)
  {
    linkPane = b;
  }

  public void setLinkTool(LinkTool tool)
  {
    linkTool = tool;
  }

  /** The links that lead to the nodes rendered next, in their order. */
  public void setLinkingNodes(Node[] nodes)
  {
    linkingNodes = nodes;
  }

  /* HIGHLIGHTS */

  /** Fills a range in a colour that can be changed. */
  private static class FillPainter extends DefaultHighlighter.DefaultHighlightPainter
    implements Colorizable
  {
    private Color color;

    FillPainter(Color c)
    {
      super(c);
      color = c;
    }

    public Color getColor()
    {
      return color;
    }

    public void setColor(Color c)
    {
      color = c;
    }
  }

  private Object addHighlight(int start, int end, Highlighter.HighlightPainter p, List tags)
  {
    try {
      Object tag = getHighlighter().addHighlight(start, end, p);
      if (tags != null)
        tags.add(tag);
      return tag;
    } catch (BadLocationException e) {
      return null;
    }
  }

  public void repaintHighlights()
  {
    findPainter.setColor(getColor("colors.find"));
    wordPainter.setColor(getColor("colors.word"));
    for (Iterator i = termPainters.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry e = (Map.Entry)i.next();
      ((Colorizable)e.getValue()).setColor(getColor("colors.term" + e.getKey()));
    }
    repaint();
  }

  public void zapTermHighlights()
  {
    for (Iterator i = termTags.iterator(); i.hasNext(); )
      getHighlighter().removeHighlight(i.next());
    termTags.clear();
  }

  public void zapAllHighlights()
  {
    getHighlighter().removeAllHighlights();
    findTags.clear();
    termTags.clear();
    wordTag = null;
  }

  /**
   * Boxes the rendered nodes that are instances of a term, in the colour of the term's list.
   */
  public void paintHighlights(boolean b)
  {
    for (Iterator i = ranges.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry e = (Map.Entry)i.next();
      Node n = (Node)e.getKey();
      List instances = TermManager.getInstancesForNode(n, ownerOf(n).getLocator());
      if (instances == null)
        continue;
      for (Iterator j = instances.iterator(); j.hasNext(); ) {
        TermTool tool = TermManager.getOwnerForInstance((Node)j.next());
        if (tool == null)
          continue;
        Integer id = new Integer(tool.getColorID());
        BoxHighlightPainter p = (BoxHighlightPainter)termPainters.get(id);
        if (p == null)
          termPainters.put(id, p = new BoxHighlightPainter(getColor("colors.term" + id)));
        int[] r = (int[])e.getValue();
        addHighlight(r[0], r[1], p, termTags);
      }
    }
  }

  /**
   * Highlights the hits of the find in the rendered nodes: the text of each container (and
   * subcontainer, and loose text node) is filtered and normalized as SearchTool does, and each
   * match goes back through the offset table to the rendered text nodes.
   */
  private void paintFindHighlights()
  {
    if (highlightState == null)
      return;
    highlightState.getWordTokenTable().clear();
    Perl5Util perlRE = new Perl5Util();
    for (int i = 0; i < nodes.length; i++)
      if (renderedAtTop(nodes[i]))
        findHits(nodes[i], false, DocSpecManager.getDocSpec(nodes[i].getOwnerDocument()),
                 ownerOf(nodes[i]).getLanguage(), perlRE);
  }

  private void findHits(Node n, boolean covered, DocSpec spec, String mainLang, Perl5Util perlRE)
  {
    boolean whole = spec.isContainer(n) || spec.isSubcontainer(n);
    if (spec.isSubcontainer(n) || !covered && (whole || n.getNodeType() == Node.TEXT_NODE))
      highlightMatches(new Amalgamation(n, spec, spec.getNodeLang(n, mainLang), false), spec, perlRE);
    NodeList nl = n.getChildNodes();
    for (int i = 0; i < nl.getLength(); i++)
      findHits(nl.item(i), covered || whole, spec, mainLang, perlRE);
  }

  private void highlightMatches(Amalgamation a, DocSpec spec, Perl5Util perlRE)
  {
    HighlightState hs = highlightState;
    String lang = a.getLanguage();
    Language l = LanguageManager.getLanguageByID(lang);
    if (!lang.equals("") && l != LanguageManager.getLanguageByID(hs.getSearchLang()))
      return;
    a.filterText();
    if (hs.isOrthNormal())
      a.normalizeOrthography(hs.isAccentless() ? "_atonic" : "");
    String text = a.toString();
    String find = hs.getText();
    List spans = new ArrayList();
    if (hs.isRegex()) {
      PatternMatcherInput in = new PatternMatcherInput(text);
      while (perlRE.match("/" + find + "/", in)) {
        MatchResult m = perlRE.getMatch();
        if (m.endOffset(0) > m.beginOffset(0))
          spans.add(a.getSpan(m.beginOffset(0), m.endOffset(0)));
        else
          in.setCurrentOffset(m.endOffset(0) + 1);
      }
    } else if (find.length() > 0)
      for (int i = text.indexOf(find); i > -1; i = text.indexOf(find, i + find.length()))
        spans.add(a.getSpan(i, i + find.length()));
    if (spans.isEmpty())
      return;

    // the pieces of the amalgamated text: its text nodes and separators
    List pieces = new ArrayList();
    pieces(a.getNode(), false, spec, pieces, new boolean[1]);
    for (Iterator i = spans.iterator(); i.hasNext(); ) {
      Span s = (Span)i.next();
      int os = s.getOriginalStart(), oe = s.getOriginalEnd(), pos = 0;
      for (Iterator j = pieces.iterator(); j.hasNext() && pos < oe; ) {
        Object p = j.next();
        if (p instanceof String) {
          pos += ((String)p).length();
          continue;
        }
        Node t = (Node)p;
        int len = l.filter(DocSpec.trim(t.getNodeValue())).length();
        DOMTextOffset o = (DOMTextOffset)textOffsets.get(t);
        if (o != null && pos + len > os) {
          int start = o.getOffset() + Math.min(Math.max(os - pos, 0), o.getLength());
          int end = o.getOffset() + Math.min(oe - pos, o.getLength());
          if (addHighlight(start, end, findPainter, findTags) != null)
            try {
              hs.getWordTokenTable().add(start, end, getDocument().getText(start, end - start),
                                         text.substring(s.getStart(), s.getEnd()), lang, t);
            } catch (BadLocationException e) { }
        }
        pos += len;
      }
    }
  }

  /** The text nodes and separators of a node's text, as Amalgamation.getNodeText joins them. */
  private static void pieces(Node n, boolean descend, DocSpec spec, List out, boolean[] mark)
  {
    if (n.getNodeType() == Node.ELEMENT_NODE) {
      if (spec.isWordSeparator(n)) {
        out.add(" ");
        mark[0] = false;
      } else if (mark[0]) {
        out.add(spec.getGraphemeSeparatorSymbol());
        mark[0] = false;
      }
      if (spec.isGraphemeSeparator(n))
        mark[0] = true;
      if (descend || spec.isContainer(n) || spec.isSubcontainer(n)) {
        NodeList nl = n.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++)
          if (!spec.isSubcontainer(nl.item(i)))
            pieces(nl.item(i), true, spec, out, mark);
      } else if (n.hasChildNodes() && n.getFirstChild().getNodeType() == Node.TEXT_NODE)
        out.add(n.getFirstChild());
    } else if (n.getNodeType() == Node.TEXT_NODE)
      out.add(n);
  }

  /* CHANGES OF THE DOCUMENT */

  /** Renders the nodes again if nothing is shown yet or a rendered text node changed. */
  public void rerenderIfNeeded()
  {
    boolean needed = !rendered && worker == null;
    for (Iterator i = offsets.iterator(); i.hasNext() && !needed; ) {
      DOMTextOffset o = (DOMTextOffset)i.next();
      needed = o.getNode().getNodeValue() != sources.get(o.getNode());
    }
    if (needed)
      render(nodes, true);
  }

  public void remapNodes()
  {
    Node[] n = new Node[nodes.length];
    for (int i = 0; i < nodes.length; i++)
      n[i] = owner.getArborPanel().remapNode(nodes[i]);
    render(n, true);
  }

  /* WORDS AND LINKS */

  public MorphologyTool getMorphology()
  {
    return morph;
  }

  public void setDropInProgress(boolean b)
  {
    dropInProgress = b;
    if (b)
      getCaret().setVisible(true);
  }

  /**
   * A click on a link opens it. Otherwise the word under the pointer is highlighted, and a
   * double click shows it in the morphology window; in a results or link pane the node
   * clicked is shown in the tree.
   */
  private void clicked(MouseEvent e)
  {
    int pos = viewToModel(e.getPoint());
    if (dropInProgress || worker != null || pos < 0)
      return;
    Object link = getStyledDocument().getCharacterElement(pos).getAttributes().getAttribute(LINK);
    if (link != null && e.getClickCount() == 1) {
      new XLink((Element)link).open(owner);
      return;
    }
    for (int i = 0; i < nodes.length; i++) {
      int[] r = (int[])ranges.get(nodes[i]);
      if (r == null || pos < r[0] || pos >= r[1])
        continue;
      if (resultsMode && owner instanceof ArborPanel)
        ((ArborPanel)owner).setViewAndPreserveExpansionState(new TreePath[] {ArborPanel.makePath(nodes[i])});
      else if (linkPane && linkingNodes != null && i < linkingNodes.length)
        owner.getArborPanel().makeVisible(ArborPanel.makePath(linkingNodes[i]));
      break;
    }
    for (Iterator i = offsets.iterator(); i.hasNext(); ) {
      DOMTextOffset o = (DOMTextOffset)i.next();
      if (pos < o.getOffset() || pos >= o.getOffset() + o.getLength())
        continue;
      String text;
      try {
        text = getDocument().getText(o.getOffset(), o.getLength());
      } catch (BadLocationException ex) {
        return;
      }
      Language l = o.getLanguage();
      String delims = " " + l.getStartDelims(true) + l.getEndDelims(true);
      int s = pos - o.getOffset(), t = s;
      while (s > 0 && delims.indexOf(text.charAt(s - 1)) < 0)
        s--;
      while (t < text.length() && delims.indexOf(text.charAt(t)) < 0)
        t++;
      if (s == t)
        return;
      if (wordTag != null)
        getHighlighter().removeHighlight(wordTag);
      wordTag = addHighlight(o.getOffset() + s, o.getOffset() + t, wordPainter, null);
      if (e.getClickCount() == 2) {
        if (morph == null && sharedMorph)
          morph = owner.getContent().getMorphology();
        if (morph == null)
          morph = new MorphologyTool(owner);
        morph.showWord(text.substring(s, t), l.getIdentifier());
      }
      return;
    }
  }

  /* EDITS */

  /** True while edits are not yet committed. */
  public boolean isInEditMode()
  {
    return !pendingEdits.isEmpty();
  }

  /**
   * Inserts links after the word at the caret, as <link xlink:href="..."/> elements of the
   * text: those of text/xml data (as ArborPanel.getLinksForPaths makes them), or one for each URL
   * of a uri-list or x-url. The first drop takes the edit lock of the panel; the edit stays
   * pending until it is committed (saveEdits) or taken back (undoEdit).
   */
  public boolean dropInLinks(Reader r, String mimeType)
  {
    DOMTextOffset o = textAtCaret();
    if (o == null || owner instanceof LinkedText || o.getNode().getOwnerDocument() != owner.getDocument())
      return false;
    List hrefs = new ArrayList();
    Perl5Util perlRE = new Perl5Util();
    try {
      java.io.BufferedReader in = new java.io.BufferedReader(r);
      for (String line; (line = in.readLine()) != null; ) {
        if (mimeType.startsWith("text/xml"))
          for (PatternMatcherInput pmi = new PatternMatcherInput(line);
               perlRE.match("/xlink:href=\"([^\"]*)\"/", pmi); )
            hrefs.add(perlRE.group(1));
        else if (!line.trim().equals("") && !line.startsWith("#"))
          hrefs.add(line.trim());
        // an x-url is one URL, which may be followed by its title
        if (mimeType.startsWith("application/x-url") && !hrefs.isEmpty())
          break;
      }
    } catch (java.io.IOException e) {
      return false;
    }
    if (hrefs.isEmpty())
      return false;

    ArborPanel panel = owner.getArborPanel();
    if (pendingEdits.isEmpty()) {
      try {
        panel.acquireEditLock();
      } catch (IllegalEditException e) {
        panel.status(e.getMessage(), ArborPanel.WARN);
        return false;
      }
      panel.exposeEditRegister(pendingEdits);
      panel.registerEdit();
      panel.fireContentUpdateEvent(ContentUpdateEvent.CONTENT_BEING_EDITED);
    }

    // the caret offset in the shown text, taken to the node's value and on to the end of its word
    org.w3c.dom.Text text = (org.w3c.dom.Text)o.getNode();
    String value = text.getData(), shown = DocSpec.trim(value);
    int lead = value.indexOf(shown), at = getCaretPosition() - o.getOffset();
    if (o.getLength() != shown.length())
      at = at * shown.length() / Math.max(o.getLength(), 1);
    for (at += lead; at < lead + shown.length() && !Character.isWhitespace(value.charAt(at)); at++)
      ;
    Node[] edit = new Node[hrefs.size() + 2];
    edit[0] = text;
    edit[1] = at < value.length() ? text.splitText(at) : null;
    Node parent = text.getParentNode(), before = text.getNextSibling();
    for (int i = 0; i < hrefs.size(); i++) {
      Element link = text.getOwnerDocument().createElement("link");
      link.setAttribute("xlink:href", (String)hrefs.get(i));
      edit[i + 2] = parent.insertBefore(link, before);
    }
    pendingEdits.add(edit);

    // the changed text node gives way to its parent wherever it is shown
    Map remapping = new HashMap();
    remapping.put(text, parent);
    followEdit(panel, remapping);
    return true;
  }

  /** The rendered text node whose range holds the caret, or null. */
  private DOMTextOffset textAtCaret()
  {
    int pos = getCaretPosition();
    for (Iterator i = offsets.iterator(); i.hasNext(); ) {
      DOMTextOffset o = (DOMTextOffset)i.next();
      if (pos >= o.getOffset() && pos <= o.getOffset() + o.getLength())
        return o;
    }
    return null;
  }

  /**
   * After a change of the DOM: the panel, its tree, this pane and the frames of the text move
   * the nodes they show as the remapping says, and render again.
   */
  private void followEdit(ArborPanel panel, Map remapping)
  {
    panel.exposeNodeRemapping(remapping);
    for (Iterator i = remapping.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry e = (Map.Entry)i.next();
      panel.updatePaths((Node)e.getKey(), (Node)e.getValue());
    }
    panel.fireContentUpdateEvent(ContentUpdateEvent.CONTENT_NODES_REMAPPED);
    remapNodes();
    panel.redrawTree();
  }

  /**
   * Commits the pending edits of the panel, whichever of its panes holds them (they are its edit
   * register): they become the panel's undo state, their text is dirty, and the edit lock is
   * released.
   */
  public void saveEdits()
  {
    ArborPanel panel = owner.getArborPanel();
    List edits = panel.getEditRegister();
    if (edits == null || edits.isEmpty())
      return;
    panel.setUndoState(new UndoState(new ArrayList(edits)));
    Document d = ((Node[])edits.get(0))[0].getOwnerDocument();
    edits.clear();
    if (d == panel.getDocument())
      panel.setDirty(true);
    for (Iterator i = panel.getSlaves().iterator(); i.hasNext(); ) {
      SlaveText slave = (SlaveText)i.next();
      if (slave.getDocument() == d)
        slave.setDirty(true);
    }
    endEdit(panel);
  }

  private void endEdit(ArborPanel panel)
  {
    panel.exposeEditRegister(null);
    try {
      panel.releaseEditLock();
    } catch (IllegalEditException e) { } // not held: nothing to release
    panel.unregisterEdit();
    panel.fireContentUpdateEvent(ContentUpdateEvent.CONTENT_FINISHED_EDIT);
  }

  /** Commits the edits this pane holds, silently, as its text closes. */
  public void commitEdits()
  {
    if (isInEditMode())
      saveEdits();
  }

  /**
   * Takes back the pending edits of the panel, or, if there are none, its last commit.
   */
  public void undoEdit()
  {
    ArborPanel panel = owner.getArborPanel();
    List edits = panel.getEditRegister();
    UndoState undo = panel.getUndoState();
    boolean pending = edits != null && !edits.isEmpty();
    if (pending) {
      undo = new UndoState(new ArrayList(edits));
      edits.clear();
    } else if (undo == null)
      return;
    else
      panel.setUndoState(null);
    Map remapping = undo.undo();
    if (pending)
      endEdit(panel);
    else {
      panel.unregisterEdit();
      panel.fireContentUpdateEvent(ContentUpdateEvent.CONTENT_FINISHED_EDIT);
    }
    followEdit(panel, remapping);
  }

  /** Asks whether to commit the pending edits; if not, they are taken back. */
  public void queryCommitEdits()
  {
    if (pendingEdits.isEmpty())
      return;
    java.util.ResourceBundle messages = TextManager.getMessages();
    int res = javax.swing.JOptionPane.showConfirmDialog(this, messages.getString("QueryCommitEdits"),
                messages.getString("Question"), javax.swing.JOptionPane.YES_NO_OPTION);
    if (res == javax.swing.JOptionPane.YES_OPTION)
      saveEdits();
    else
      undoEdit();
  }

  /** True if the caret lies in the rendered text of a text node. */
  public boolean isCaretInText()
  {
    return textAtCaret() != null;
  }
}
