package unnamed;

import java.awt.KeyboardFocusManager;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.SwingUtilities;

/**
 * Applet host for ArborPanel; settings come from the TextManager properties, and non-empty applet
 * parameters override them.
 */
public class ArborApplet extends JApplet implements ArborAgent {
  private ArborPanel panel;

  /**
   * Only these property names can be overridden by applet parameters.
   */
  private static final String[] propList = {
    "fontname","fontsize","catalog","scriptbase","imagebase",
    "defaultlang","colors.word","colors.find",
    "colors.term1","colors.term2","colors.term3","colors.term4",
    "colors.term5","docspecs",
  };

  public void init() {
    TextManager.setArborAgent(this);
    TextManager.readProperties();
    Properties properties = TextManager.getProperties();

    // scriptbase is needed below
    try {
      // The leading slash makes the path absolute, so it resolves to /cgi-bin/ at the root of the
      // document's host.
      URL scriptbase = new URL(getDocumentBase(),"/cgi-bin/");
      properties.setProperty("scriptbase",scriptbase.toString());
    } catch (MalformedURLException e) {
      // This can't happen
    }

    // Merge in any non-empty applet parameters for the known properties
    for (int i=0; i<propList.length; i++) {
      String value = getParameter(propList[i]);
      // Missing or empty parameters keep the value from the properties.
      if (value != null && !value.equals(""))
	properties.setProperty(propList[i],value);
    }
    // This runs after the merge so that a docspecs applet parameter takes effect.
    DocSpecManager.parseDocSpecs(properties.getProperty("docspecs"));
    String filename = getParameter("xmlFile");
    panel = new ArborPanel(this.getWidth(),this.getHeight(),ArborPanel.VERTICAL);
    // The catalog (parallel texts for Ctrl-E, locators) is loaded here: docBase below is the server
    // root, which never ends in texts/, so loadText's default catalog hook finds none.
    String catalog = properties.getProperty("catalog");
    if (catalog != null && !catalog.equals("")) DOMParserWrapper.loadCatalog(catalog, this);
    try {
      URL appletDocBase = getDocumentBase();
      // Keeps protocol, host and port but drops the path, so filename is resolved against the
      // server root.
      URL docBase = new URL(appletDocBase.getProtocol(),
			    appletDocBase.getHost(),
			    appletDocBase.getPort(),
			    "");
      panel.loadText(docBase,filename);
    } catch (Exception e) {
      System.err.println(e);
    }
    getContentPane().add(panel);

    addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
	// Taken before any toggle, so the 't' case re-renders this same content object.
	ContentRenderPane content = panel.getContent();
	switch (e.getKeyChar()) {
	// With Ctrl held, letters arrive as control characters 1..26; 'f'-'a'+1 is 6.
	case 'f'-'a'+1: // CTRL-F
	  panel.getSearchTool().findDialog();
	  break;
	case 'c'-'a'+1: // CTRL-C
	  panel.copyToClipboard();
	  break;
	case 'g'-'a'+1: // CTRL-G
	  panel.getSearchTool().displayNextHit();
	  break;
	case 'z'-'a'+1: // CTRL-Z
	  panel.gc(); // Garbage Collect
	  break;
	case 's'-'a'+1: // CTRL-S
	  panel.selectSubtree();
	  break;
	case 'b'-'a'+1: // CTRL-B
	  panel.levelDialog();
	  break;
	case 't'-'a'+1:
	  panel.getContent().toggleShowTags();
	  panel.renderContent(content);
	  break;
	case 'w'-'a'+1:
	  panel.makeNewPathWindow();
	  break;
	case 'e'-'a'+1: // CTRL-E
	  panel.loadSlaveText();
	  break;
        case 'd'-'a'+1: // CTRL-D load terms from the server
          // ArborApplet.this is needed here to reach the outer instance from inside the anonymous
          // listener.
          TermManager.loadTermsFromServer(ArborApplet.this.panel);
          break;
	default:
	  break;
	}
      }
    });
    // Its inner components hold the focus: hand the Ctrl keys above, typed anywhere inside the applet,
    // to its listener in place of theirs (the tree's Ctrl-C would copy links, not the text).
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
      boolean mine = e.getID() == KeyEvent.KEY_PRESSED && e.isControlDown() && e.getComponent() != this
	&& "FCGZSBTWED".indexOf(e.getKeyCode()) >= 0 && SwingUtilities.isDescendingFrom(e.getComponent(), this);
      if (mine) for (KeyListener l : getKeyListeners()) l.keyPressed(e);
      return mine;
    });
  }

  public String[][] getParameterInfo() {
    String[][] info = {
      {"xmlFile","String","URL with XML doc to be displayed"},
    };
    return info;
  }

  public void showURL(URL url,String target) {
    getAppletContext().showDocument(url,target);
  }

  public void setTitleDesc(String str) {
    /* This does nothing here */
  }

  public ArborPanel getArborPanel() {
    return panel;
  }

  public void status(String msg,int flags) {
    panel.status(msg,flags);
  }
}
