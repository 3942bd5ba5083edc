package unnamed;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.AccessControlException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.w3c.dom.Document;

/**
 * All state is static and shared by every window: the open documents, the user properties, the
 * locator index and the update listeners.
 */
public class TextManager {
  private static ArborAgent agent;
  private static XMLProperties properties;
  private static File propFile;
  private static WindowManager windowManager;
  private static ResourceBundle messages;
  private static DisplayFilter display;
  private static List texts = new LinkedList();
  private static List listeners = new ArrayList();
  private static Map locatorMap = new HashMap();
  private static boolean propsDirty = false;
  private static boolean urlActionListenerSet = false;


  public static void setArborAgent (ArborAgent agent) {
    TextManager.agent = agent;
  }


  public static ArborAgent getArborAgent () { return agent; }


  public static void readProperties () {
    Properties defaultProps = new Properties();
    defaultProps.put ("fontname", "SansSerif");
    defaultProps.put ("fontsize", "12");
    defaultProps.put ("defaultlang", "en");
    defaultProps.put ("colors.word", "#ffb6c1");
    defaultProps.put ("colors.find", "#bcd2ee");
    defaultProps.put ("colors.term1", "#00008b");
    defaultProps.put ("colors.term2", "#1b6e1b");
    defaultProps.put ("colors.term3", "#990000");
    defaultProps.put ("colors.term4", "#990099");
    defaultProps.put ("colors.term5", "#009999");
    defaultProps.put ("colors.term6", "#FFD700");
    defaultProps.put ("colors.term7", "#1E90FF");
    defaultProps.put ("colors.term8", "#FFA500");
    defaultProps.put ("colors.term9", "#9900FF");
    defaultProps.put ("colors.term10", "#ADFF2F");
    defaultProps.put ("serialize.indent", "2");
    defaultProps.put ("serialize.entitize", "on");
    defaultProps.put ("serialize.tabs", "off");
    properties = new XMLProperties (defaultProps);
    propFile = null;

    // An applet keeps only the defaults, leaves propFile null and also skips every
    // System.setProperty call below.
    if (agent instanceof ArborApplet) return;

    try {
      // read properties from home directory.  two possible locations
      String home = System.getProperty ("user.home");
      char separator = File.separatorChar;
      // Search order: ~/.arboreal/properties.xml, then ~/arboreal/properties.xml, then the legacy
      // file. A new file is always written under ~/arboreal.
      propFile = new File(home + separator+".arboreal"+separator+"properties.xml");
      if (!propFile.exists()) {
        propFile = new File(home+separator+"arboreal"+separator+"properties.xml");
        if (!propFile.exists()) {
          File legacyFile = new File (home+separator+".arboreal.properties");
          if (legacyFile.exists()) {
            try (InputStream in = new FileInputStream (legacyFile)) {
              properties.loadLegacy (in); }
            System.out.println ("Converting legacy .arboreal.properties");
          } else {
            System.out.println ("Creating default properties");
          }
          // create directory structure where properties will be written
          File dir = new File (home+separator+"arboreal");
          // mkdir creates one level only, so this relies on the home directory existing.
          if (!dir.exists()) dir.mkdir();
          // restore properties to single file in $HOME/arboreal/
          try (OutputStream out = new FileOutputStream (propFile)) {
            String header = "Arboreal properties, written " + new Date();
            properties.store (out, header); }
          System.out.println ("Wrote " + propFile); }

        else { try (InputStream in = new FileInputStream (propFile)) {
                 properties.load (in); } } }

      else { try (InputStream in = new FileInputStream (propFile)) {
               properties.load (in); } } }

    catch (Exception e) {
      // Any failure keeps the defaults plus whatever was loaded before it. propFile stays set, so
      // a later saveProperties still writes there.
      System.err.println ("Error loading properties: "+e.getMessage());
    }

    String cwd = properties.getProperty ("cwd");
    if (cwd != null && !cwd.equals ("")) {
      File f = new File (cwd);
      if (f.exists()) CommonGUI.storeCWD (f);
    }

    // Values just read from disk do not count as unsaved changes.
    setPropsDirty (false);

    // set timeouts for http connections
    try {
      // Must read props early.  no URLs should get initialized
      // before this is set.
      System.setProperty ("sun.net.client.defaultConnectTimeout", "15000");
      System.setProperty ("sun.net.client.defaultReadTimeout", "15000" );
      System.setProperty ("http.agent", "Arboreal 0,000 (http://arboreal.example/)");
    } catch (Exception e) { }

    try {
      // this line suppresses the drop support built in to
      // JTextComponent, so we can reinstall our own.
      System.setProperty ("suppressSwingDropSupport", "true");
    } catch (Exception e) { }


    String laf = properties.getProperty ("laf");
    if (laf != null && !laf.equals ("")) {
      // swing.defaultlaf is read only when UIManager first initialises, so this works only if no
      // look and feel is set yet.
      try { System.setProperty ("swing.defaultlaf", laf); }
      catch (Exception e) {
        System.err.println ("Error setting user-specified LAF: "+e); } }

    // force Xerces.
    // Needed to get ENTITY_REF_NODEs back when you parse a document.
    // Otherwise, entity references are silently expanded away when
    // parsing. And we need to set it here: if you try to make
    // a DocumentBuilderFactory before setting this property, you get
    // com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl
    try { System.setProperty ("javax.xml.parsers.DocumentBuilderFactory",
                              "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl"); }
    catch (AccessControlException e) {
      System.err.println ("Can't set the JAXP parser to be Xerces.\n"
                          + "Arboreal may experience difficulties.");
    }
  }


  public static Properties getProperties () {
    // Each accessor loads the properties lazily on first use.
    if (properties == null) readProperties();
    return properties;
  }



  public static void setProperty (String key, String value) {
    if (properties == null) readProperties();
    properties.setProperty (key, value);
    // Marks the properties dirty even when the value is unchanged.
    propsDirty = true;
  }


  public static void setProperty (String key, int value) {
    setProperty (key, ""+value);
  }


  public static String getProperty (String key, String defaultVal) {
    if (properties == null) readProperties();
    return properties.getProperty (key, defaultVal);
  }


  static boolean testProperty (String key) {
    if (properties == null) readProperties();
    String value = properties.getProperty (key);
    // Case-insensitive "on" only: "ON" is true, while "yes", any other value or a missing key is
    // false.
    if (value != null && value.toLowerCase().equals ("on")) return true;
    else return false;
  }


  public static int getProperty (String key, int defaultVal) {
    if (properties == null) readProperties();
    String val = properties.getProperty (key);
    if (val == null) return defaultVal;
    // A value that is not an integer, such as "12pt", gives defaultVal.
    try { return Integer.parseInt (val); }
    catch (NumberFormatException e) { return defaultVal; }
  }


  public static void setLanguageDefaults () {
    if (properties == null) readProperties();
    Iterator iterator = LanguageManager.getLanguages().iterator();
    while (iterator.hasNext()) {
      Language l = (Language) iterator.next();
      // Only languages that have display filters get a display.<identifier> default, and an
      // existing value is never overwritten.
      if (l.getDisplayFilters().length > 0) {
        String pKey = "display." + l.getIdentifier();
        String pVal = properties.getProperty (pKey);
        if (pVal == null) {
          System.out.println ("Setting default value for " + pKey);
          setProperty (pKey, l.getDefaultView());
          propsDirty = true; } } }
  }





  /* ------------------------------------------------------------ */
  public static String getConfigDir() {
    if (properties == null) readProperties();
    // Null when running as an applet, because propFile is never set there.
    if (propFile == null) return null;
    return propFile.getParent();
  }





  /* ------------------------------------------------------------ */
  /** Get a File representing the scripts dir.
   */
  public static File getScriptsDir () {
    // When the config dir is null this is a relative "scripts" path.
    return new File (getConfigDir(), "scripts");
  }






  /** Check the user's config directory for a scripts directory.
      We look in the XSLfile and read and cache the display string
      that identifies it.  Even if there is script, we don't load
      it into the XSLT processor, because the user might not
      actually use it.
      <p>
      Return a Map, whose keys are the names of the display strings,
      and whose values are absolute paths (really, a URL.ef())
      the script file.
  */
  public static Map getInstalledTransforms () {
    Map map = new HashMap();
    File scripts = new File (getConfigDir(), "scripts");
    // A missing directory is created, but the map stays empty until the next call.
    if (!scripts.canRead() || !scripts.isDirectory()) {
      if (!scripts.exists()) {
        try { scripts.mkdir();
              System.out.println ("Created scripts directory:" + scripts);
        } catch (Throwable t) {
          System.out.println ("Failed to create " + scripts); } }
      return map; }
    System.out.println ("Found scripts directory: " + scripts);
    File[] files = scripts.listFiles();
    for (int i = 0; i < files.length; i++) {
      // Case-sensitive match: ".XSL" files are skipped.
      if (!files[i].getName().endsWith (".xsl")) continue;
        try { URL url = files[i].toURL();

              // load the XSLT file to check for a display string.
              // if we find one, add it to the map.
              ArborPIHandler arborPI = new ArborPIHandler();
              SAXParserWrapper.parse (url.toExternalForm(), arborPI);
              String name = arborPI.getProperty ("menu-item-name");
              // Files without a menu-item-name are skipped, and so is any file that fails to
              // parse. If two files share a name, the one later in listFiles order wins.
              if (name == null || name.equals("")) continue;
              System.out.println ("Recognized script \"" + name +
                                  "\", " + url);
              map.put (name, url.toString());
            } catch (Exception e) { continue; } }
    return map;
  }




  public static void saveProperties () {
    // Does nothing for applets.
    if (propFile == null) return;
    try {
      try (OutputStream out = new FileOutputStream (propFile)) {
        String header = "Arboreal properties, written " + new Date();
        properties.store (out, header); }
      System.out.println ("Wrote " + propFile);
    } catch (IOException e) {
      System.err.println ("Error writing " + propFile + ": "+e.getMessage()); }
  }









  public static DisplayFilter getDisplay() {
    if (display == null) display = new DisplayFilter();
    return display;
  }




  /* ------------------------------------------------------------ */
  /** Add a new ContentOwner to the internal list of
   * loaded ContentOwner objects.  If owner was already on the list,
   * don't add it again.
   * <p>
   * Fire a textUpdated event if we added anything.
   * <p>
   * @see TextUpdateEvent
   */
  public static void register (ContentOwner owner) {
    Iterator iterator = texts.iterator();
    while (iterator.hasNext()) if (iterator.next() == owner) return;
    texts.add (owner);
    // Event id 0 is fired after an add and 1 after a removal.
    fireTextUpdateEvent (0);
  }


  /* ------------------------------------------------------------ */
  /** Returns true if it's ok to discard the dirty document <owner>.
   * This happens when we're closing a document or quitting the
   * application.
   * <p>
   * If doc is not dirty, returns true.
   * <p>
   * If doc is dirty, asks, "Do you really want to close?".
   * If user choses not to save, returns true.
   * If the user choses to save, do the save and return true.
   * If the user closes the question, cancels the file chooser or declines
   * to overwrite an existing file, return false.
   * <p>
   * If the save fails in some way, return true.
   *	
   * @return true if ok to close (if doc was not dirty, or if the
   *   user squashed the document).  false if document is dirty and
   *   the user wants to keep it.  if save is trashed, return true
   * @see TextManager#unregister
   */
  public static boolean querySave (ContentOwner owner) {
    if (owner.isDirty()) {
      // Reads the messages field directly, so getMessages must have run first.
      String message = messages.getString ("ConfirmDirtyDoc");
      MessageFormat mf = new MessageFormat (message);
      Object[] args = new Object[] { describeDoc (owner) };
      // "No" falls through to return true, and the changes are discarded; closing the dialog
      // keeps the document.
      int res = JOptionPane.showConfirmDialog
	(null, mf.format (args), messages.getString ("Warning"), JOptionPane.YES_NO_OPTION);
      if (res == JOptionPane.CLOSED_OPTION) return false;
      if (res == JOptionPane.YES_OPTION) {
        File saveFile = owner.getSaveFile();
	try {
	  Serializer serializer = new Serializer (owner.getArborPanel());
          if (saveFile != null) {
            // A known save file is overwritten without asking.
            serializer.serialize (owner, saveFile, 0);
	    return true; }
	  JFileChooser chooser = CommonGUI.getFileChooser();
	  res = chooser.showSaveDialog (null);
	  if (res == JFileChooser.CANCEL_OPTION) return false;
           CommonGUI.storeCWD (chooser.getCurrentDirectory());
	  File chosenFile = chooser.getSelectedFile();
	  if (chosenFile.exists() && !CommonGUI.confirmOverwrite (null))
            return false;
	  serializer.serialize (owner, chosenFile, 0);
	  return true;
	} catch (IOException e) { 
          Toolkit.getDefaultToolkit().beep();
          CommonGUI.errorDialog ("FailedWriteDoc", new Object[] { e.getMessage() }); }
      }
    }
    return true;
  }




  /* ------------------------------------------------------------ */
  /** Remove a ContentOwner from the internal list of
   * loaded ContentOwner objects.  Returns true if
   * it's ok to drop the document.
   * <p>
   * Fires a TextUpdateEvent
   * <p>
   * This method calls TextManager.querySave, which brings up a gui if
   * doc is dirty.
   * <p>
   * @param owner doc to drop
   * @return false if user NO_CANCELs the save (i.e. don't drop the
   *     document).  
   * @see TextManager#register
   */
  public static boolean unregister (ContentOwner owner) {
    if (owner == null) {
      System.out.println ("Sanity failure: trying to drop a null document");
      return true; }
    System.out.println ("dropping " + owner);
    ContentRenderPane content = owner.getContent();
    MorphologyTool morph;
    if (content != null) {
      // Edits are committed first so that the dirty check and any save include them.
      content.commitEdits();
    }
    // On false the owner stays registered and only the committed edits have changed.
    if (!querySave (owner)) return false;
    if (content == null) morph = null;
    else morph = content.getMorphology();
    if (morph != null) {
      // Morphology prompts come only after the document itself may be dropped. Saving and
      // committing are asked separately.
      if (morph.isDirty()) queryChangedMorphology (morph);
      if (morph.isModified()) {
	String message = messages.getString ("QueryCommmitDonatus");
	new MessageFormat (message);
	int res = JOptionPane.showConfirmDialog
	  (null, message, messages.getString ("Question"),	JOptionPane.YES_NO_OPTION);
	if (res == JOptionPane.YES_OPTION) morph.addEntriesToDonatus();
      }
    }
    texts.remove (owner);
    if (owner instanceof ArborPanel) ((ArborPanel) owner).cleanup();
    // Dropping the last document returns here, with no pruning, no frame removal, no agent switch
    // and no event.
    if (texts.size() == 0) return true;

    TermManager.pruneInstanceMap();

    // Frames of a LinkedText stay open.
    if (!(owner instanceof LinkedText))
          windowManager.removeAllFramesOwnedBy (owner);

    //
    // if the dropped document's ArborPanel held the current agent,
    // take the agent of the last remaining ArborPanel instead
    //
    if (owner.getArborPanel().getArborAgent() == agent) {
      // With several panels left, the agent becomes that of the last ArborPanel in list order.
      // With none, it is unchanged.
      Iterator iterator = texts.iterator();
      while (iterator.hasNext()) {
        Object o = iterator.next();
	if (o instanceof ArborPanel) {
	  ArborPanel p = (ArborPanel) o;
          agent = p.getArborAgent();
	}
      }
    }
    fireTextUpdateEvent (1);
    return true;
  }



  /* ------------------------------------------------------------ */
  /** Maybe save changed morphology.  Called from
   * unregister() if the morphology is dirty.
   * Doesn't check morph.isModified();
   */
  public static void queryChangedMorphology (MorphologyTool morph) {
    String message = messages.getString ("UnsavedMorphologyWarning");
    new MessageFormat (message);
    int res = JOptionPane.showConfirmDialog
      (null, message, messages.getString ("Warning"), JOptionPane.YES_NO_OPTION);
    if (res != JOptionPane.YES_OPTION) return;

    File saveFile = morph.getMorphSaveFile();
    if (saveFile != null) { morph.serialize (morph.buildCompleteMorphDOM(), saveFile); }
    else {
      JFileChooser chooser = CommonGUI.getFileChooser();
      File switchToDir = CommonGUI.getDefaultNamedDirectory (CommonGUI.DIR_MORPH);
      if (switchToDir != null) chooser.setCurrentDirectory (switchToDir);
      res = chooser.showSaveDialog (null);
      if (res == JFileChooser.CANCEL_OPTION) return;
      CommonGUI.storeCWD (chooser.getCurrentDirectory());
      File chosenFile = chooser.getSelectedFile();
      if (chosenFile.exists())
        if (!CommonGUI.confirmOverwrite (null)) return;
      morph.serialize (morph.buildCompleteMorphDOM(), chosenFile); }
  }





  public static void addTextUpdateListener (TextUpdateListener listener) {
          listeners.add (listener);
  }


  public static void removeTextUpdateListener (TextUpdateListener listener) {
          listeners.remove (listener);
  }


  protected static void fireTextUpdateEvent (int eventID) {
          // Listeners run in registration order. An exception stops the remaining listeners for
          // this event.
          Iterator iterator = listeners.iterator();
          TextUpdateEvent evt =
            new TextUpdateEvent (null, eventID, null);
          try {
	    while (iterator.hasNext()) {
	      TextUpdateListener listener = (TextUpdateListener) iterator.next();
	      listener.textsUpdated (evt); } }
	  catch (Exception e) {
	    System.out.println ("exception in fireTextUpdateEvent(): "+e); }
         }



  /* ------------------------------------------------------------ */
  /** Return number of opened ArborPanels.
   */
  public static int getArborCount() {
    int count = 0;
    Iterator iterator = texts.iterator();
    while (iterator.hasNext()) {
      if (iterator.next() instanceof ArborPanel) count++; }
    return count;
  }




  /* ------------------------------------------------------------ */
  /** Called after changing preferences.
   */
  public static void redrawTrees() {
    Iterator iterator = texts.iterator();
    while (iterator.hasNext()) {
      ContentOwner text = (ContentOwner) iterator.next();
      if (text instanceof ArborPanel) ((ArborPanel) text).redrawTree(); }
  }



  public static String[] getTextNames () {
    String[] names = new String[ texts.size()];
    for (int i = 0; i < texts.size(); i++)
      names[i] = describeDoc ((ContentOwner) texts.get (i));
    return names;
  }


  public static JComboBox getTextChooser () {
     return new JComboBox (getTextNames( ));
  }

   public static ContentOwner get (int i) {
     return (ContentOwner) texts.get (i);
   }


  /* ------------------------------------------------------------ */
  /** Return the document whose locator is <locator>.  Returns
   *  null if no such document loaded.
   */
  public static ContentOwner get (String locator) {
    return (ContentOwner) locatorMap.get (locator);
  }

  public static int textCount () { return texts.size(); }


  /** Return a string that describes the document.
   */
  public static String describeDoc (ContentOwner owner) {
    String author = owner.getAuthor();
    String title = owner.getTitle();
    // An empty title falls back to the XML filename. Author "X" and title "Y" give "X, Y"; an
    // empty author gives just the title.
    if (title.equals("")) title = owner.getXMLFilename();
    return author.equals ("") ? title : author + ", " + title;
  }


  public static ResourceBundle getMessages () {
    // The bundle named "Message" is loaded once and cached.
    if (messages != null) return messages;
    else return messages = ResourceBundle.getBundle ("Message");
  }



  public static void buildLocatorHash() {
    // Rebuilt from scratch. register and unregister do not touch this map, so get(String) reflects
    // the last rebuild. Owners with a null locator are left out, and with duplicate locators the
    // later owner in the list wins.
    locatorMap = new HashMap();
    Iterator iterator = texts.iterator();
    while (iterator.hasNext()) {
      ContentOwner text = (ContentOwner) iterator.next();
      String locator = text.getLocator();
      if (locator == null) continue;
      locatorMap.put (locator, text); }
  }


  /* ------------------------------------------------------------ */
  /** Return an ArborPanel that has locator <locator>.
      Return null if no such window exists.
  */
  public static ArborPanel getArborPanel (String locator) {
    Iterator iterator = texts.iterator();
    while (iterator.hasNext()) {
      ContentOwner text = (ContentOwner) iterator.next();
      if (!(text instanceof ArborPanel)) continue;
      // The first matching panel in registration order is returned.
      if (text.getLocator().equals (locator)) return (ArborPanel) text; }
    return null;
  }


  public static Document getDocument (String locator) {
    ContentOwner text = (ContentOwner) locatorMap.get (locator);
    if (text == null) return null;
    else return text.getDocument();
  }


  public static void setPropsDirty (boolean value) {
    propsDirty = value;
  }


  public static boolean getPropsDirty() { return propsDirty; }




  /** Unregister ContentUpdateListeners.  They can't be garbage
   * collected otherwise.
   * <p>
   * Go through the list of ContentOwners, test instanceof 
   * MultipleViews, and remove the listener from them.
   */
  public static void unregisterContentUpdateListener
                     (ContentUpdateListener listener) {
    Iterator iterator = texts.iterator();
    while (iterator.hasNext()) {
      ContentOwner owner = (ContentOwner) iterator.next();
      // Only MultipleViews owners hold these listeners. Other owners are passed over.
      if (owner instanceof MultipleViews)
        ((MultipleViews) owner).removeContentUpdateListener (listener); }
  }


  public static WindowManager getWindowManager() {
    if (windowManager == null) windowManager = new WindowManager();
    return windowManager;
  }

  /* ------------------------------------------------------------ */
  /** If <docBase> ends in "/texts/", load the catalog.xml next to
   * that directory, unless that catalog was already seen.
   */
  public static void loadDefaultCatalogHook (URL docBase, ArborAgent agent) {
    String loc = docBase.toExternalForm();
    if (loc.endsWith ("/texts/"))
    {
      // Strips "texts/" (5 + 1 = 6 characters): ".../data/texts/" becomes ".../data/catalog.xml".
      loc = loc.substring (0, loc.length() - "texts".length() - 1);
      loc += "catalog.xml";

      // A catalog already recorded as seen is not loaded again.
      if (!DOMParserWrapper.getCatalog().seen(loc))
      {
        DOMParserWrapper.loadCatalog (loc, agent, true);
      }
    }
  }

}
