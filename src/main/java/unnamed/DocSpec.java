/*
 * Holds a document-markup specification and answers rendering questions about DOM elements from
 * it. Setters fill maps keyed by element name: node kinds, pseudo-element rules, render-before and
 * render-after texts, text filters, styles, and prefixes and suffixes, each in a main-view and a
 * tree-view variant. At render time a caller passes an element's resolved name, its parent's
 * resolved name and the names of up to two neighbours on each side. Each query combines the
 * matching entries, drops those whose ignore conditions hit, and expands ${...} placeholders
 * against the element. All tables must be filled before the render and style queries are made,
 * because the queries read the maps as they stand.
 */
package unnamed;

import java.awt.Toolkit;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.text.Style;
import javax.xml.transform.TransformerException;

import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

/**
 * Mutable spec built by successive add and set calls, then queried per element; the nested
 * RenderDesc, PseudoElement and Affix classes hold single entries of its tables.
 */
public class DocSpec {

  static final String CORPUS= "archimedes/";
  static final String SCRIPT_DIR= "/cgi-bin/";
  static final String GET_TERMS= "getterms";
  static final String ADD_INSTANCE= "addinstance";
  static final String ADD_TERM= "addterm";
  static final String EDIT_TERM= "editterm";
  static final String RM_INSTANCE= "rminstance";
  static final String GET_DICT= "dict";

  static final String SKL_TERMLIST= "http://docserver.example/skeletons/newtermlist.xml";
  static final String SKL_CATALOG= "http://docserver.example/skeletons/newcatalog.xml";
  static final int MAX_LEVEL= 12;


  /**
   * Node-kind codes stored in elements; the is* methods compare with ==, so addContainer must be
   * passed these exact instances, since an equal but separately created Integer never matches.
   */
  static final Integer CONTAINER= new Integer(1);
  static final Integer SUBCONTAINER= new Integer(2);
  static final Integer WORD_SEPARATOR= new Integer(3);
  static final Integer GRAPHEME_SEPARATOR= new Integer(4);

  private String QAuthor= "";
  private String QTitle= "";
  private String QLocator= "";
  private String QLang= "";

  private String metadataParent= "";
  private String langAttr= "";
  private String pageImageTag;
  private String graphemeSeparatorSymbol= "";

  /**
   * Tree-view label used when no tree spec applies; the placeholder expands to the element's node
   * name.
   */
  private String defaultRenderNodeInTree= "${%name}";

  private Map elements= new HashMap(); // name->Integer container/subcontainer/word-sep/grapheme-sep
  private Map selfRenderBefore= new HashMap(); // name-> list [{rd-before,rd-ignoreafter,rd-ignorebefore,map-ignoreifparent}]
  /**
   * The parent* maps are looked up by the parent's resolved name, so an entry stored under tag "p"
   * applies to every child of a "p" element; the self* maps are looked up by the element's own
   * resolved name.
   */
  private Map parentRenderBefore= new HashMap(); 
  private Map selfRenderAfter= new HashMap();  
  private Map parentRenderAfter= new HashMap(); 
  private Map selfApplyFilter= new HashMap();  
  private Map parentApplyFilter= new HashMap(); 
  private Map selfUseStyle= new HashMap(); 
  private Map parentUseStyle= new HashMap(); 
  private Map selfExtraStyle= new HashMap(); 
  private Map parentExtraStyle= new HashMap();
  /**
   * Prefix and Suffix lists per resolved name; unlike RenderDesc entries they are filtered only by
   * an attribute test, never by neighbour or parent context.
   */
  private Map selfPrefix= new HashMap();
  private Map selfSuffix= new HashMap(); 
  private Map selfRenderBeforeInTree= new HashMap(); // name-> list [{rd-before,rd-ignoreafter,rd-ignorebefore,map-ignoreifparent}]
  private Map parentRenderBeforeInTree= new HashMap(); 
  private Map selfRenderAfterInTree= new HashMap();
  private Map parentRenderAfterInTree= new HashMap();
  private Map selfApplyFilterInTree= new HashMap(); 
  private Map parentApplyFilterInTree= new HashMap();   
  private Map selfPrefixInTree= new HashMap();
  private Map selfSuffixInTree= new HashMap();
  /**
   * Pseudo-element rules in registration order; getResolvedName returns the first one that
   * matches, so earlier rules win.
   */
  private List defList= new ArrayList(); // list [{name,element,attr,value}]

  /**
   * All tables start empty and the tree default label starts as the node name, so an unconfigured
   * spec renders nothing extra and resolves every element to its own tag name.
   */
  public DocSpec() { }

  // GETTERS AND SETTERS FOR SPEC ELEMENTS THAT HAVE A SINGLE SCALAR VALUE

  public void setQAuthor(String author) {
    this.QAuthor= author;
  }

  public void setQTitle(String title) {
    this.QTitle= title;
  }

  public void setQLocator(String locator) {
    this.QLocator= locator;
  }

  public void setQLang(String lang) {
    this.QLang= lang;
  }

  public String getQAuthor() {
    return QAuthor;
  }

  public String getQTitle() {
    return QTitle;
  }

  public String getQLocator() {
    return QLocator;
  }

  public String getQLang() {
    return QLang;
  }

  public String getGraphemeSeparatorSymbol() {
    return graphemeSeparatorSymbol;
  }

  public void setMetadataParent(String tagName) {
    this.metadataParent= tagName;
  }

  public void setLangAttr(String attr) {
    this.langAttr= attr;
  }

  public void setPageImageTag(String tagName) {
    this.pageImageTag= tagName;
  }

  public void setGraphemeSeparatorSymbol(String symbol) {
    this.graphemeSeparatorSymbol= symbol;
  }

  // NODE TYPING SETTERS


  public void addContainer(String tagName, Integer type) {
    // A second call for the same tag replaces the earlier kind; an element has at most one kind.
    elements.put(tagName, type);
  }

  public void addPseudoElement(String name, String element, String attr, String value) {
    defList.add(new PseudoElement(name, element, attr, value));
  }

  // RENDER SPECS SETTERS

  public void addSelfRenderBefore(String tagName, String render, Map[] ignoreAfter,
      Map[] ignoreBefore, Map ignoreInParent) {
    // A null render makes the call a no-op; otherwise entries accumulate per tag in call order,
    // duplicates included, and that order is the concatenation order at render time; the other
    // add*Render*, add*ApplyFilter* and style adders follow the same scheme.
    if (render==null)
      return;
    List descList= (List) selfRenderBefore.get(tagName);
    if (descList==null) {
      descList= new ArrayList();
      selfRenderBefore.put(tagName, descList);
    }
    descList.add(new RenderDesc(render, ignoreAfter, ignoreBefore, ignoreInParent));
  }

  public void addParentRenderBefore(String tagName, String render, Map[] ignoreAfter,
      Map[] ignoreBefore, Map ignoreInParent) {
    // Stored under tagName but read back via the parent name, so this text is emitted before each
    // child of a tagName element.
    if (render==null)
      return;
    List descList= (List) parentRenderBefore.get(tagName);
    if (descList==null) {
      descList= new ArrayList();
      parentRenderBefore.put(tagName, descList);
    }
    descList.add(new RenderDesc(render, ignoreAfter, ignoreBefore, ignoreInParent));
  }

  public void addSelfRenderAfter(String tagName, String render, Map[] ignoreAfter,
      Map[] ignoreBefore, Map ignoreInParent) {
    if (render==null)
      return;
    List descList= (List) selfRenderAfter.get(tagName);
    if (descList==null) {
      descList= new ArrayList();
      selfRenderAfter.put(tagName, descList);
    }
    descList.add(new RenderDesc(render, ignoreAfter, ignoreBefore, ignoreInParent));
  }

  public void addParentRenderAfter(String tagName, String render, Map[] ignoreAfter,
      Map[] ignoreBefore, Map ignoreInParent) {
    if (render==null)
      return;
    List descList= (List) parentRenderAfter.get(tagName);
    if (descList==null) {
      descList= new ArrayList();
      parentRenderAfter.put(tagName, descList);
    }
    descList.add(new RenderDesc(render, ignoreAfter, ignoreBefore, ignoreInParent)); 
  }

  public void addSelfApplyFilter(String tagName, String render, Map[] ignoreAfter,
      Map[] ignoreBefore, Map ignoreInParent) {
    if (render==null)
      return;
    List descList= (List) selfApplyFilter.get(tagName);
    if (descList==null) {
      descList= new ArrayList();
      selfApplyFilter.put(tagName, descList);
    }
    descList.add(new RenderDesc(render, ignoreAfter, ignoreBefore, ignoreInParent));
  }

  public void addParentApplyFilter(String tagName, String render, Map[] ignoreAfter,
      Map[] ignoreBefore, Map ignoreInParent) {
    if (render==null)
      return;
    List descList= (List) parentApplyFilter.get(tagName);
    if (descList==null) {
      descList= new ArrayList();
      parentApplyFilter.put(tagName, descList);
    }
    descList.add(new RenderDesc(render, ignoreAfter, ignoreBefore, ignoreInParent)); 
  }

  public void addSelfRenderBeforeInTree(String tagName, String render, Map[] ignoreAfter,
      Map[] ignoreBefore, Map ignoreInParent) {
    if (render==null)
      return;
    List descList= (List) selfRenderBeforeInTree.get(tagName);
    if (descList==null) {
      descList= new ArrayList();
      selfRenderBeforeInTree.put(tagName, descList);
    }
    descList.add(new RenderDesc(render, ignoreAfter, ignoreBefore, ignoreInParent));
  }

  public void addParentRenderBeforeInTree(String tagName, String render, Map[] ignoreAfter,
      Map[] ignoreBefore, Map ignoreInParent) {
    if (render==null)
      return;
    List descList= (List) parentRenderBeforeInTree.get(tagName);
    if (descList==null) {
      descList= new ArrayList();
      parentRenderBeforeInTree.put(tagName, descList);
    }
    descList.add(new RenderDesc(render, ignoreAfter, ignoreBefore, ignoreInParent));
  }

  public void addSelfRenderAfterInTree(String tagName, String render, Map[] ignoreAfter,
     Map[] ignoreBefore, Map ignoreInParent) {
    if (render==null)
      return;
    List descList= (List)selfRenderAfterInTree.get(tagName);
    if (descList==null) {
      descList= new ArrayList();
      selfRenderAfterInTree.put(tagName, descList);
    }
    descList.add(new RenderDesc(render, ignoreAfter, ignoreBefore, ignoreInParent));
  }

  public void addParentRenderAfterInTree(String tagName, String render, Map[] ignoreAfter,
      Map[] ignoreBefore, Map ignoreInParent) {
    if (render==null)
      return;
    List descList= (List)parentRenderAfterInTree.get(tagName);
    if (descList==null) {
      descList= new ArrayList();
      parentRenderAfterInTree.put(tagName, descList);
    }
    descList.add(new RenderDesc(render, ignoreAfter, ignoreBefore, ignoreInParent)); 
  }

  public void addSelfApplyFilterInTree(String tagName, String render, Map[] ignoreAfter,
      Map[] ignoreBefore, Map ignoreInParent) {
    if (render==null)
      return;
    List descList= (List) selfApplyFilterInTree.get(tagName);
    if (descList==null) {
      descList= new ArrayList();
      selfApplyFilterInTree.put(tagName, descList);
    }
    descList.add(new RenderDesc(render, ignoreAfter, ignoreBefore, ignoreInParent));
  }

  public void addParentApplyFilterInTree(String tagName, String render, Map[] ignoreAfter,
      Map[] ignoreBefore, Map ignoreInParent) {
    if (render==null)
      return;
    List descList= (List) parentApplyFilterInTree.get(tagName);
    if (descList==null) {
      descList= new ArrayList();
      parentApplyFilterInTree.put(tagName, descList);
    }
    descList.add(new RenderDesc(render, ignoreAfter, ignoreBefore, ignoreInParent)); 
  }

  public void setDefaultRenderNodeInTree(String render) {
    // A null argument keeps the current label rather than clearing it.
    if (render!=null)
      this.defaultRenderNodeInTree= render;
  }

  // STYLE SPECS SETTERS

  public void addSelfUseStyle(String tagName, Style style, Map[] ignoreAfter,
      Map[] ignoreBefore, Map ignoreInParent) {
    // Style entries use the RenderDesc constructor that leaves text null; getStyleForElement
    // returns only the first entry that is not ignored.
    if (style==null)
      return;
    List descList= (List) selfUseStyle.get(tagName);
    if (descList==null) {
      descList= new ArrayList();
      selfUseStyle.put(tagName, descList);
    }
    descList.add(new RenderDesc(style, ignoreAfter, ignoreBefore, ignoreInParent));
  }

  public void addParentUseStyle(String tagName, Style style, Map[] ignoreAfter,
      Map[] ignoreBefore, Map ignoreInParent) {
    if (style==null)
      return;
    List descList= (List) parentUseStyle.get(tagName);
    if (descList==null) {
      descList= new ArrayList();
      parentUseStyle.put(tagName, descList);
    }
    descList.add(new RenderDesc(style, ignoreAfter, ignoreBefore, ignoreInParent));
  }

  public void addSelfExtraStyle(String tagName, Style style, Map[] ignoreAfter,
      Map[] ignoreBefore, Map ignoreInParent) {
    if (style==null)
      return;
    List descList= (List) selfExtraStyle.get(tagName);
    if (descList==null) {
      descList= new ArrayList();
      selfExtraStyle.put(tagName, descList);
    }
    descList.add(new RenderDesc(style, ignoreAfter, ignoreBefore, ignoreInParent));
  }

  public void addParentExtraStyle(String tagName, Style style, Map[] ignoreAfter,
      Map[] ignoreBefore, Map ignoreInParent) {
    if (style==null)
      return;
    List descList= (List) parentExtraStyle.get(tagName);
    if (descList==null) {
      descList= new ArrayList();
      parentExtraStyle.put(tagName, descList);
    }
    descList.add(new RenderDesc(style, ignoreAfter, ignoreBefore, ignoreInParent));
  }

  // AFFIXES SETTERS

  public void addSelfPrefix(String tagName, String attr, String value, String text) {
    // Affixes are never dropped for a null text; the attribute and value are kept for the
    // per-element test in Affix.test.
    List prefixList= (List) selfPrefix.get(tagName);
    if (prefixList==null) {
      prefixList= new ArrayList();
      selfPrefix.put(tagName, prefixList);
    }
    prefixList.add(new Prefix(attr, value, text));
  }

  public void addSelfSuffix(String tagName, String attr, String value, String text) {
    List suffixList= (List) selfSuffix.get(tagName);
    if (suffixList==null) {
      suffixList= new ArrayList();
      selfSuffix.put(tagName, suffixList);
    }
    suffixList.add(new Suffix(attr, value, text));
  }

  public void addSelfPrefixInTree(String tagName, String attr, String value, String text) {
    List prefixList= (List) selfPrefixInTree.get(tagName);
    if (prefixList==null) {
      prefixList= new ArrayList();
      selfPrefixInTree.put(tagName, prefixList);
    }
    prefixList.add(new Prefix(attr, value, text));
  }

  public void addSelfSuffixInTree(String tagName, String attr, String value, String text) {
    List suffixList= (List) selfSuffixInTree.get(tagName);
    if (suffixList==null) {
      suffixList= new ArrayList();
      selfSuffixInTree.put(tagName, suffixList);
    }
    suffixList.add(new Suffix(attr, value, text));
  }

  public String toString() {
    StringBuffer buf= new StringBuffer();
    buf.append("containers: "+elements+"\n");
    buf.append("langspec: "+langAttr+"\n");
    buf.append("metadata parent: "+metadataParent+"\n");
    buf.append("queries: "+QAuthor+","+QTitle+","+QLocator+","+QLang+"\n");
    buf.append("self render-before: "+selfRenderBefore.toString()+"\n");
    buf.append("parent render-before: "+parentRenderBefore.toString()+"\n");
    buf.append("self render-after: "+selfRenderAfter.toString()+"\n");
    buf.append("parent render-after: "+parentRenderAfter.toString()+"\n");
    buf.append("self apply-filter: "+selfApplyFilter.toString()+"\n");
    buf.append("parent apply-filter: "+parentApplyFilter.toString()+"\n");
    buf.append("self style: "+selfUseStyle.toString()+"\n");
    buf.append("parent style: "+parentUseStyle.toString()+"\n");
    buf.append("self extra style: "+selfExtraStyle.toString()+"\n");
    buf.append("parent extra style: "+parentExtraStyle.toString()+"\n");
    buf.append("prefix: "+selfPrefix.toString()+"\n");
    buf.append("suffix: "+selfSuffix.toString());
    return buf.toString();  
  }

  // DOMAIN ORIENTED METHODS

  /**
   * Tests if a node is a container: an element registered as a container,
   * or an element whose only child is a text node.
   */
  public boolean isContainer(Node n) {
    // Besides registered containers, any element whose single child is a text node counts as a
    // container, even if its kind was never registered.
    if ( n.getNodeType()==Node.ELEMENT_NODE &&
         (isContainer(n.getNodeName()) ||
	  (n.getChildNodes().getLength()==1 &&
	   n.getFirstChild().getNodeType()==Node.TEXT_NODE)))
      return true;
    else
      return false;
  }

  public boolean isContainer(String name) {
    // Identity comparison: works only because addContainer is expected to receive the shared
    // CONTAINER instance.
    if (elements.get(name)==CONTAINER)
      return true;
    else
      return false;
  }

  public boolean isPseudoContainer(Node n) {
    // True for mixed content that opens with text, e.g. text, then <b>, then text (three children,
    // first one text); the node type itself is not checked.
    if (n.getChildNodes().getLength()>1 && 
	n.getFirstChild().getNodeType()==Node.TEXT_NODE)
      return true;
    else
      return false;
  }

  public boolean isSubcontainer(Node n) {
    if ( n.getNodeType()==Node.ELEMENT_NODE &&
	 isSubcontainer(n.getNodeName()) )
      return true;
    else return false;
  }

  public boolean isSubcontainer(String name) {
    if (elements.get(name)==SUBCONTAINER)
      return true;
    else
      return false;
  }

  public boolean isWordSeparator(Node n) {
    if (n.getNodeType()==Node.ELEMENT_NODE &&
	isWordSeparator(n.getNodeName()))
      return true;
    else
      return false;
  }

  public boolean isWordSeparator(String name) {
    if (elements.get(name)==WORD_SEPARATOR)
      return true;
    else
      return false;
  }

  public boolean isGraphemeSeparator(String name) {
    if (elements.get(name)==GRAPHEME_SEPARATOR)
      return true;
    else
      return false;
  }

  public boolean isGraphemeSeparator(Node n) {
    if (n.getNodeType()==Node.ELEMENT_NODE &&
	isGraphemeSeparator(n.getNodeName()))
      return true;
    else
      return false;
  }

  public boolean isMetadata(Node n) {
    // Null-safe, so callers may pass getParentNode() results directly.
    if (n!=null &&
	n.getNodeType()==Node.ELEMENT_NODE &&
	n.getNodeName().equals(metadataParent))
      return true;
    else
      return false;
  }


  /** Strips leading and trailing whitespace that is neither a space
      character nor a tab (e.g. line breaks). */

  public static String trim(String s) {
    // Example: "\n  abc\t\n" loses the final '\n' and stops at '\t', then loses the leading '\n'
    // and stops at the space, giving "  abc\t".
    char c;
    while ( s.length()>0 && 
	    Character.isWhitespace(c= s.charAt(s.length()-1)) && 
	    !Character.isSpaceChar(c) &&
	    c!='\t' )
      s= s.substring(0,s.length()-1);
    while ( s.length()>0 && 
	    Character.isWhitespace(c= s.charAt(0)) &&
	    !Character.isSpaceChar(c) &&
	    c!='\t' )
      s= s.substring(1,s.length());
    return s;
  }

  /** PCDATA contained in the first descendant element with the given tag */
  public static String getContents(Element e, String tag) {
    // Assumes at least one matching descendant that has a first child, and returns only that first
    // child's value, not the whole text content.
    return e.getElementsByTagName(tag).
      item(0).getFirstChild().getNodeValue();
  }
  

  public String getResolvedName(Element e) {
    String eName= e.getNodeName();
    String name;
    // Example: a rule (name "heading", element "div", attr "type", value "h") turns <div type="h">
    // into "heading", while <div type="x"> falls through to "div".
    for (Iterator i= defList.iterator(); i.hasNext(); ) {
      PseudoElement pseudo= (PseudoElement)i.next();
      if ((name= pseudo.matches(eName, e))!=null)
	return name;
    }
    return eName;
  }

  public String getResolvedName(Node n) {
    // Non-elements have no resolved name; callers must handle the null.
    if (n.getNodeType()!=Node.ELEMENT_NODE)
      return null;
    return getResolvedName((Element)n);
  }

  private String interpolate(String s, Element elem, Perl5Util perlRE) {
    String variable;
    // Each pass takes the first ${...} still present and replaces every occurrence of that
    // variable with /g, so the loop ends when no placeholder remains.
    while (perlRE.match("m/\\$\\{(.*?)\\}/",s)) {
      variable= perlRE.group(1);
      // "%name" is the one built-in variable and expands to the node name; any other variable is
      // read as an attribute of elem.
      if (perlRE.group(1).equals("%name"))
        s= perlRE.substitute("s/\\$\\{"+
    			     Perl5Compiler.quotemeta(variable)+
    			     "\\}/"+
    			     escapeSlash(elem.getNodeName())+
    			     "/g", s);
      else {
        // An attribute that is absent comes back from DOM as an empty string, so its placeholder
        // is simply removed. Example: "<${%name} n=${n}>" on <s n="3"> becomes "<s n=3>".
        String value= elem.getAttribute(variable);
        s= perlRE.substitute("s/\\$\\{"+
    			     Perl5Compiler.quotemeta(variable)+
    			     "\\}/"+
    			     escapeSlash(value)+
    			     "/g", s);
      }
    }
    return s;
  }

  /**
   * Needed because the substitution expression in interpolate uses '/' as its delimiter, so a raw
   * slash in a value would end the expression early.
   */
  private String escapeSlash(String s) {
    String result= s;
    int si= 0;
    int i= 0;
    while ( (i=result.indexOf('/',si))>-1 ) {
      result= result.substring(0,i)+"\\/"+result.substring(i+1);
      // Skips past the two characters just inserted so the escaped slash is not found again; e.g.
      // "a/b/c" becomes "a\/b\/c".
      si= i+2;
    }
    return result;
  }

  /** Builds the text rendered before an element: the matching parent and
      self render-before specs followed by the matching prefixes, with
      ${...} variables interpolated. */
  public String renderBeforeElement(String rName, String rParentName,
                                    String left2, String left, String right, String right2,
				    Element elem, Perl5Util perlRE) {
    // Output order is parent texts, then self texts, then prefixes; renderAfterElement uses the
    // reverse order, suffixes then self then parent, so the pieces nest around the element.
    String render= "";
    String prefix= "";

    List prefixList= (List)selfPrefix.get(rName);
    if (prefixList!=null) { // checks the value of the attribute
      Iterator iterator; Affix affix;
      for (iterator= prefixList.iterator(); iterator.hasNext(); ) {
	affix= (Affix)iterator.next();
	if (!(affix instanceof Prefix))
	  continue;
	// Prefix texts are gathered first but appended after the render texts; an affix whose
	// attribute test fails adds "".
	prefix+= affix.test(elem);
      }
    }

    List descList= (List)parentRenderBefore.get(rParentName);
    if (descList!=null) {
      Iterator iterator;
      for (iterator= descList.iterator(); iterator.hasNext(); ) {
	RenderDesc desc= (RenderDesc)iterator.next();
	// The ignore test always gets the parent name, including for parent-keyed specs, so a parent
	// spec can still be suppressed through its own ignoreIfParent map.
	if (desc.shouldIgnore(left2, left, right, right2, rParentName))
	  continue;
	render+= desc.text;
      }
    }
    descList= (List)selfRenderBefore.get(rName);
    if (descList!=null) {
      Iterator iterator;
      for (iterator= descList.iterator(); iterator.hasNext(); ) {
	RenderDesc desc= (RenderDesc)iterator.next();
	if (desc.shouldIgnore(left2, left, right, right2, rParentName))
	  continue;
	render+= desc.text;
      }
    }
    // Interpolation runs once on the combined string, so placeholders in prefixes and spec texts
    // both expand against the same element.
    return interpolate(render+prefix, elem, perlRE); 
  }

  /** Builds the text rendered after an element: the matching suffixes
      followed by the matching self and parent render-after specs, with
      ${...} variables interpolated. */
  public String renderAfterElement(String rName, String rParentName,
				   String left2, String left, String right, String right2,
				   Element elem, Perl5Util perlRE) {
    String render= "";
    String suffix= "";

    List suffixList= (List)selfSuffix.get(rName);
    if (suffixList!=null) { // checks the value of the attribute
      Iterator iterator; Affix affix;
      for (iterator= suffixList.iterator(); iterator.hasNext(); ) {
	affix= (Affix)iterator.next();
	if (!(affix instanceof Suffix))
	  continue;
	suffix+= affix.test(elem);
      }
    }

    List descList= (List)selfRenderAfter.get(rName);
    if (descList!=null) {
      Iterator iterator;
      for (iterator= descList.iterator(); iterator.hasNext(); ) {
	RenderDesc desc= (RenderDesc)iterator.next();
	if (desc.shouldIgnore(left2, left, right, right2, rParentName))
	  continue;
	render+= desc.text;
      }
    }
    descList= (List)parentRenderAfter.get(rParentName);
    if (descList!=null) {
      Iterator iterator;
      for (iterator= descList.iterator(); iterator.hasNext(); ) {
	RenderDesc desc= (RenderDesc)iterator.next();
	if (desc.shouldIgnore(left2, left, right, right2, rParentName))
	  continue;
	render+= desc.text;
      }
    }
    // Suffixes come first here, mirroring the prefix-last order before the element, so an
    // element's own markup sits closest to its content.
    return interpolate(suffix+render, elem, perlRE);
  }


  /**
   * Self filters take priority: if any self filter survives the ignore test, the parent filters
   * are not consulted at all.
   */
  public List getFiltersForTextInElement(String rName, String rParentName,
    				String left2, String left, String right, String right2,
				Element elem) {
    List applicableFilters= new ArrayList();
    List descList= (List)selfApplyFilter.get(rName);
    if (descList!=null) {
      for (Iterator i= descList.iterator(); i.hasNext(); ) {
	RenderDesc desc= (RenderDesc)i.next();
	if (desc.shouldIgnore(left2, left, right, right2, rParentName))
	  continue;
	applicableFilters.add(desc.text);
      }
      // Returns early only when something survived; if every self filter was ignored, control
      // falls through to the parent filters.
      if (applicableFilters.size()>0)
	return applicableFilters;
    }
    descList= (List)parentApplyFilter.get(rParentName);
    if (descList!=null) {
      for (Iterator i= descList.iterator(); i.hasNext(); ) {
	RenderDesc desc= (RenderDesc)i.next();
	if (desc.shouldIgnore(left2, left, right, right2, rParentName))
	  continue;
	applicableFilters.add(desc.text);
      }
    }
    if (applicableFilters.size()>0)
      return applicableFilters;
    // Returns null instead of an empty list when no filter applies, so callers must test for null.
    return null;
  }

  /** Builds the text rendered before an element in the tree view: the
      matching parent and self render-before specs followed by the matching
      prefixes, with ${...} variables interpolated. */
  public String renderBeforeElementInTree(String rName, String rParentName,
                                    String left2, String left, String right, String right2,
				    Element elem, Perl5Util perlRE) {
    // Same algorithm as renderBeforeElement, but it reads the InTree tables, so the tree view can
    // be configured apart from the main view.
    String render= "";
    String prefix= "";

    List prefixList= (List)selfPrefixInTree.get(rName);
    if (prefixList!=null) { // checks the value of the attribute
      Iterator iterator; Affix affix;
      for (iterator= prefixList.iterator(); iterator.hasNext(); ) {
	affix= (Affix)iterator.next();
	if (!(affix instanceof Prefix))
	  continue;
	prefix+= affix.test(elem);
      }
    }

    List descList= (List)parentRenderBeforeInTree.get(rParentName);
    if (descList!=null) {
      Iterator iterator;
      for (iterator= descList.iterator(); iterator.hasNext(); ) {
	RenderDesc desc= (RenderDesc)iterator.next();
	if (desc.shouldIgnore(left2, left, right, right2, rParentName))
	  continue;
	render+= desc.text;
      }
    }
    descList= (List)selfRenderBeforeInTree.get(rName);
    if (descList!=null) {
      Iterator iterator;
      for (iterator= descList.iterator(); iterator.hasNext(); ) {
	RenderDesc desc= (RenderDesc)iterator.next();
	if (desc.shouldIgnore(left2, left, right, right2, rParentName))
	  continue;
	render+= desc.text;
      }
    }
    return interpolate(render+prefix, elem, perlRE); 
  }

  /** Builds the text rendered after an element in the tree view: the
      matching suffixes followed by the matching self and parent
      render-after specs, with ${...} variables interpolated. */
  public String renderAfterElementInTree(String rName, String rParentName,
				   String left2, String left, String right, String right2,
				   Element elem, Perl5Util perlRE) {
    String render= "";
    String suffix= "";

    List suffixList= (List)selfSuffixInTree.get(rName);
    if (suffixList!=null) { // checks the value of the attribute
      Iterator iterator; Affix affix;
      for (iterator= suffixList.iterator(); iterator.hasNext(); ) {
	affix= (Affix)iterator.next();
	if (!(affix instanceof Suffix))
	  continue;
	suffix+= affix.test(elem);
      }
    }

    List descList= (List)selfRenderAfterInTree.get(rName);
    if (descList!=null) {
      Iterator iterator;
      for (iterator= descList.iterator(); iterator.hasNext(); ) {
	RenderDesc desc= (RenderDesc)iterator.next();
	if (desc.shouldIgnore(left2, left, right, right2, rParentName))
	  continue;
	render+= desc.text;
      }
    }
    descList= (List)parentRenderAfterInTree.get(rParentName);
    if (descList!=null) {
      Iterator iterator;
      for (iterator= descList.iterator(); iterator.hasNext(); ) {
	RenderDesc desc= (RenderDesc)iterator.next();
	if (desc.shouldIgnore(left2, left, right, right2, rParentName))
	  continue;
	render+= desc.text;
      }
    }
    return interpolate(suffix+render, elem, perlRE);
  }


  /**
   * Same self-over-parent priority and null-on-empty result as getFiltersForTextInElement, read
   * from the InTree tables.
   */
  public List getFiltersForTextInElementInTree(String rName, String rParentName,
    				String left2, String left, String right, String right2,
				Element elem) {
    List applicableFilters= new ArrayList();
    List descList= (List)selfApplyFilterInTree.get(rName);
    if (descList!=null) {
      for (Iterator i= descList.iterator(); i.hasNext(); ) {
	RenderDesc desc= (RenderDesc)i.next();
	if (desc.shouldIgnore(left2, left, right, right2, rParentName))
	  continue;
	applicableFilters.add(desc.text);
      }
      if (applicableFilters.size()>0)
	return applicableFilters;
    }
    descList= (List)parentApplyFilterInTree.get(rParentName);
    if (descList!=null) {
      for (Iterator i= descList.iterator(); i.hasNext(); ) {
	RenderDesc desc= (RenderDesc)i.next();
	if (desc.shouldIgnore(left2, left, right, right2, rParentName))
	  continue;
	applicableFilters.add(desc.text);
      }
    }
    if (applicableFilters.size()>0)
      return applicableFilters;
    return null;
  }

  public String getDefaultRenderNodeInTree(Element elem, Perl5Util perlRE) {
    // The default label is expanded on every call, so it picks up the current element's name and
    // attributes.
    return interpolate(defaultRenderNodeInTree, elem, perlRE);
  }

  public Style getStyleForElement(String rName, String rParentName,
    			String left2, String left, String right, String right2,
			Element elem) {
    // the first matching self spec is used; otherwise the first matching
    // parent spec
    List descList= (List)selfUseStyle.get(rName);
    if (descList!=null) {
      Iterator iterator;
      for (iterator= descList.iterator(); iterator.hasNext(); ) {
	RenderDesc desc= (RenderDesc)iterator.next();
	if (desc.shouldIgnore(left2, left, right, right2, rParentName))
	  continue;
	// The first self entry that is not ignored wins and the search stops there; parent entries are
	// used only when no self entry applies.
	return desc.style;
      }
    }
    descList= (List)parentUseStyle.get(rParentName);
    if (descList!=null) {
      Iterator iterator;
      for (iterator= descList.iterator(); iterator.hasNext(); ) {
	RenderDesc desc= (RenderDesc)iterator.next();
	if (desc.shouldIgnore(left2, left, right, right2, rParentName))
	  continue;
	return desc.style;
      }
    }
    // Null means no style applies; elem is accepted but not read.
    return null;
  }

  public Style getExtraStyleForElement(String rName, String rParentName,
    			String left2, String left, String right, String right2,
			Element elem) {
    // the first matching self spec is used; otherwise the first matching
    // parent spec
    List descList= (List)selfExtraStyle.get(rName);
    // Same first-match, self-before-parent lookup as getStyleForElement, over the extra-style
    // tables.
    if (descList!=null) {
      Iterator iterator;
      for (iterator= descList.iterator(); iterator.hasNext(); ) {
	RenderDesc desc= (RenderDesc)iterator.next();
	if (desc.shouldIgnore(left2, left, right, right2, rParentName))
	  continue;
	return desc.style;
      }
    }
    descList= (List)parentExtraStyle.get(rParentName);
    if (descList!=null) {
      Iterator iterator;
      for (iterator= descList.iterator(); iterator.hasNext(); ) {
	RenderDesc desc= (RenderDesc)iterator.next();
	if (desc.shouldIgnore(left2, left, right, right2, rParentName))
	  continue;
	return desc.style;
      }
    }
    return null;
  }

  public String getNodeLang(Node node, String defaultLang) {
    String lang;
    // A text node is replaced by its parent element; any other node is cast to Element, so only
    // text and element nodes may be passed.
    Element e= node.getNodeType()==Node.TEXT_NODE?
      (Element)node.getParentNode(): (Element)node;
    // Content directly under the metadata parent element gets no language.
    if (isMetadata(node.getParentNode()))
      return "";
    // The element's own attribute wins, then the nearest ancestor that has one; "greek" maps to
    // "el" and any other value is cut at its first dash, e.g. "EN-us" becomes "en".
    lang= e.getAttribute(langAttr).toLowerCase();
    if (!lang.equals(""))
      return lang.equals("greek")? "el" : resolveLang(lang);
    Node pn= e.getParentNode();
    // Climbs until the document node, whose type is not ELEMENT_NODE, ends the loop.
    while (pn.getNodeType()==Node.ELEMENT_NODE) {
      Element parent= (Element)pn;
      lang= parent.getAttribute(langAttr).toLowerCase();
      if (!lang.equals(""))
	return lang.equals("greek")? "el" : resolveLang(lang);
      pn= pn.getParentNode();
    }
    /* no lang attribute found: in a termlist, take it from the entry's <language> */

    if (node.getOwnerDocument().
	getDocumentElement().getNodeName().equals("termlist")) {
      // Termlist fallback: a name or instance node reads the language element of its parent entry,
      // and a part node reads it from its grandparent.
      if (node.getNodeName().equals("name") ||
	  node.getNodeName().equals("instance")) {
	Element parent= (Element)node.getParentNode();
	lang= getContents(parent, "language").toLowerCase();
      } else if (node.getNodeName().equals("part")) {
	Element parent=(Element)node.getParentNode().getParentNode();
	lang= getContents(parent, "language").toLowerCase();
      }
    }

    // Only when markup gave nothing does the caller's default apply, so defaultLang must not be
    // null.
    if (lang.equals("")) // no info in the markup, get from param call
      lang= defaultLang.toLowerCase();
    if (lang.equals("greek"))
      lang= "el";
    return resolveLang(lang);
  }

  /** Lowercases a language name and strips off anything after a dash,
   * such as a country code.
   */
  public static String resolveLang(String lang) {
    // Example: "en-US" gives "en"; a value with no dash is returned lowercased.
    lang= lang.toLowerCase();
    int p;
    if ((p= lang.indexOf("-"))>-1)
      return lang.substring(0,p);
    return lang;
  }

  public PageLinkTable getPageLinkTable(Node node, Document doc) {
    Node root= doc.getDocumentElement();
    // Walks element nodes only, from the document root, expanding entity references; the iterator,
    // the target node and this spec go to PageLinkTable.
    NodeIterator iterator=
       ((DocumentTraversal)doc).
       createNodeIterator(root, NodeFilter.SHOW_ELEMENT, null, true);
    return new PageLinkTable(iterator, node, this);
  }

  public boolean isPageImageTag(Node node) {
    // Compares the node name with the configured page-image tag.
    return node.getNodeName().equals(pageImageTag);
  }

  /* Utilities */
  public static String applyXPath(Document doc, String xpath, String def) {
    // An empty expression returns the default without running a query.
    if (xpath.equals("")) {
      return def;
    }
    Node node= null;
    try {
      // selectSingleNode returns the first node in document order that matches the expression.
      node= XPathAPI.selectSingleNode(doc, xpath);
    } catch (TransformerException e) {
      return def;
    } catch (AccessControlException e) {
      System.err.println(e);
      return def;
    } catch (OutOfMemoryError e) {
      // Out-of-memory is caught so a single heavy query yields the default with a warning and beep
      // instead of ending the program.
      System.err.println("Warning: ran out of memory on XPath query " + xpath);
      Toolkit.getDefaultToolkit().beep();
      return def;
    }
    if (node==null)
      return def;
    // Only text and attribute results yield a value; an element match gives the default, so
    // expressions should end in text() or an attribute step.
    if (node.getNodeType()!=Node.TEXT_NODE && node.getNodeType()!=Node.ATTRIBUTE_NODE)
      return def;
    return node.getNodeValue();
  }

  //======================================================

  static public class RenderDesc {
    /**
     * Holds either text (render and filter specs) or style (style specs); the other field stays
     * null.
     */
    public String text;
    public Style style;
    /**
     * Index 0 holds neighbour names adjacent to the element and index 1 those two steps away; both
     * arrays need at least two maps whenever the matching neighbour strings are non-empty.
     */
    public Map[] ignoreAfter;
    public Map[] ignoreBefore;
    public Map ignoreIfParent;

    public RenderDesc(String text, Map[] ignoreAfter, Map[] ignoreBefore, Map ignoreIfParent) {
      this.text= text;
      this.ignoreAfter= ignoreAfter;
      this.ignoreBefore= ignoreBefore;
      this.ignoreIfParent= ignoreIfParent;
    }

    public RenderDesc(Style style, Map[] ignoreAfter, Map[] ignoreBefore, Map ignoreIfParent) {
      this.style= style;
      this.ignoreAfter= ignoreAfter;
      this.ignoreBefore= ignoreBefore;
      this.ignoreIfParent= ignoreIfParent;
    }

    public boolean shouldIgnore(String left2, String left, String right, String right2, String parent) {
      // An empty neighbour or parent string means there is none, and its check is skipped.
      // Example: with "lb" in ignoreAfter[0] and left="lb" the entry is ignored; with left="" it
      // still applies.
      if ( (!left.equals("") && ignoreAfter[0].get(left)!=null) ||
         (!right.equals("") && ignoreBefore[0].get(right)!=null) ||
         (!left2.equals("") && ignoreAfter[1].get(left2)!=null) ||
         (!right2.equals("") && ignoreBefore[1].get(right2)!=null) ||
         (!parent.equals("") && ignoreIfParent.get(parent)!=null) )
        return true;
      else
        return false;
    }

    public String toString() {
      if (style!=null)
        return style.toString();
      else
        return text.replace('\n','$');
    }
  }

  static public class PseudoElement {

    private String name, element, attr, value;

    public PseudoElement(String name, String element, String attr, String value) {
      this.name= name;
      this.element= element;
      this.attr= attr;
      this.value= value;
    }
    
    /**
     * Matches on both the tag name and an exact attribute value; on a match the pseudo name
     * replaces the tag name for all later lookups.
     */
    public String matches(String eName, Element e) {
      if (eName.equals(element) && e.getAttribute(attr).equals(value))
	return name;
      else return null;
    }
  }

  public static class Affix {

    String attr, value, text;

    public Affix(String attr, String value, String text) {
      this.attr= attr; this.value= value; this.text= text;
    }

    public String test(Element e) {
      // Returns the text only when the attribute equals value exactly, otherwise "", so callers
      // can concatenate the results unconditionally.
      if (e.getAttribute(attr).equals(value))
	return text;
      else
	return "";
    }

    public String toString() {
      return attr+","+value+","+text;
    }
  }

  /**
   * Adds no behaviour; the type alone marks the entry so the render methods can skip entries of
   * the wrong kind with instanceof.
   */
  public static class Prefix extends Affix {
    public Prefix(String attr, String value, String text) {
      super(attr, value, text);
    }
  }

  public static class Suffix extends Affix {
    public Suffix(String attr, String value, String text) {
      super(attr, value, text);
    }
  }

}
