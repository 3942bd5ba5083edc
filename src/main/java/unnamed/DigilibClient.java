/*
 * Shows one page of a remote image in a window, fetched as a scaled picture from a server URL
 * built from the path, page number, frame size, view window, quality, brightness and contrast.
 * Menu actions, the option dialog and debounced window resizes change that state and call reload,
 * which builds a new URL and puts a fresh DigilibImageComponent into the content pane. A rectangle
 * dragged on the image sets the area for the next zoom. Numbered marks are stored as fractions of
 * the whole image and turned into pixel points after every load, so they keep their place on the
 * image when the view changes.
 */
package unnamed;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.KeyStroke;
import javax.swing.Timer;

/**
 * The image component is created with this frame as its RectangleListener, so every selection
 * arrives here first and is then passed on to the frame's own listeners.
 */
public class DigilibClient extends ArborFrame implements ActionListener,
                                                         MouseListener,
                                                         MouseMotionListener,
                                                         KeyListener,
                                                         RectangleListener {

    private ContentOwner owner;
    private DigilibImageComponent ic;
    private PageLinkTable pages;
    /**
     * RectangleListeners that receive each selection after it has been clamped, in the order they
     * were added.
     */
    private List listeners;
    /**
     * Marks in fractions of the whole image; the pixel marks the component draws are rebuilt from
     * this list, and their symbols run on from '1' without gaps.
     */
    private List marks;
    
    private JMenuBar theMenuBar;
    private JMenu viewMenu;
    private JMenuItem nextPage;
    private JMenuItem prevPage;
    private JMenuItem zoomArea;
    private JMenuItem fitArea;
    
    private WindowManager wm;
    private ResourceBundle messages;
    private ComponentListener compListener;
    private Timer timer;
    private String baseURL;
    private String pathName;
    /**
     * Last selected rectangle in the image component's pixels, read by a zoom request; it may be
     * null.
     */
    private Rectangle rect;
    /**
     * Preferred size of the current image component, set on each successful load; coordinate
     * conversion and the resize timer compare against it.
     */
    private Dimension cachedSize;
    /**
     * Window fractions are sent with four decimals, brightness and contrast with one.
     */
    private NumberFormat windowFormat;
    private NumberFormat levelFormat;
    
    private DigilibImageComponent.Mark selectedMark;
    private DigilibImageComponent.Mark touchedMark;
    
    /**
     * View window as fractions of the whole image: origin wx, wy and size ww, wh, while zx, zy
     * hold its far corner, from which constructURL derives ww and wh again. The starting values
     * show the whole image.
     */
    private float wx = 0;
    private float wy = 0;
    private float ww = 1;
    private float wh = 1;
    private float zx = 0;
    private float zy = 0;
    /**
     * Brightness and contrast from -1.0 to 1.0 as the option sliders set them; 0 leaves the image
     * unchanged.
     */
    private float brgt = 0;
    private float cont = 0;
    private int pageNum;
    /**
     * Quality level from 0 to 2 as the options slider sets it; only values above 0 are sent.
     */
    private int moQuality = 0;
    /**
     * View window (wx, wy, ww, wh, zx, zy) and zoomed flag of the image on screen, put back when
     * a reload fails.
     */
    private float[] shown;
    
    /**
     * Symbol of the newest mark; a double click takes the next char, so the first mark gets '1'.
     */
    private char curSym = '0';
    
    private boolean allowSelection;
    private boolean disposed;
    /**
     * zoomMode is true only while a zoom request is reloading; zoomed stays true while the view
     * shows less than the whole image.
     */
    private boolean zoomMode;
    private boolean zoomed;
    
    /**
     * Display size requested when the frame has no size yet.
     */
    public static int MAX_X = 600;
    public static int MAX_Y = 600;
    
    /**
     * Platform menu shortcut modifier, used for all menu accelerators.
     */
    private final int shortcutMask = 
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    
    /**
     * Loads the first image before any menu or window listener exists; if that load fails the
     * window is taken from the manager and disposed, and the constructor returns without building
     * menus or listeners.
     */
    public DigilibClient(WindowManager   wm,
                         String          baseURL,
                         String          pathName,
                         int             pageNum,
                         String          title,
                         ContentOwner    owner,
                         ResourceBundle  messages,
                         boolean         allowSelection) {

        super(title);

        this.wm = wm;
        wm.addWindow(this);
        this.baseURL = baseURL;
        this.pathName = pathName;
        this.pageNum = pageNum;
		this.owner = owner;
		this.messages = messages;
		this.allowSelection = allowSelection;
        listeners = new ArrayList();
        marks = new ArrayList();
        
        zoomMode = false;
        zoomed = false;
        
        windowFormat = new DecimalFormat("0.0000");
        levelFormat = new DecimalFormat("0.0");
        
		// On this first load prevPage and fitArea are still null: constructURL skips prevPage
		// through its null check and touches fitArea only in zoom, which is off here. compListener
		// is also still null, and the AWT listener methods ignore null, so loadImage's detach and
		// re-attach do nothing.
		if (! loadImage(constructURL(), true, allowSelection)) {
            wm.removeWindow(this);
			cleanup();
			return;
		}
		
		final JFrame frame = this;

        // Closing unregisters the window, hands the menu bar to freeMenuResources and disposes the
        // frame; the listener then removes itself.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent we) {
                wm.removeWindow(frame);
                wm.freeMenuResources(theMenuBar);
				cleanup();
				frame.removeWindowListener(this);
            }
        });
	
		theMenuBar = new JMenuBar();
		
		viewMenu = ArborApplication.newMenu("View");
		prevPage = newMenuItem("V_prev_page",
					   						 KeyStroke.getKeyStroke(KeyEvent.VK_P,
					   						 						shortcutMask));
		nextPage = newMenuItem("V_next_page",
					   						 KeyStroke.getKeyStroke(KeyEvent.VK_N,
					   						 						shortcutMask));
		zoomArea = newMenuItem("V_zoom",
					   						 KeyStroke.getKeyStroke(KeyEvent.VK_M,
					   						 						shortcutMask));
		// Zoom stays disabled until a rectangle is selected, and Fit until the view is zoomed.
		zoomArea.setEnabled(false);
		fitArea = newMenuItem("V_fit",
					   						 null);
		fitArea.setEnabled(false);
		
		viewMenu.add(prevPage);
		viewMenu.add(nextPage);
		viewMenu.add(newMenuItem("V_jump_page",
					   						 KeyStroke.getKeyStroke(KeyEvent.VK_J,
					   						 						shortcutMask)));
		viewMenu.addSeparator();
		viewMenu.add(zoomArea);
		viewMenu.add(fitArea);
		viewMenu.add(newMenuItem("V_image_opts",
					   						 null));
		
		
		theMenuBar.add(viewMenu);
		
		theMenuBar.add(wm.getWindowMenu(theMenuBar, 1));
  
        setJMenuBar(theMenuBar);

		// Key presses on the frame reach keyPressed, which deletes the touched mark.
		addKeyListener(this);
		
		setVisible(true);
		
        // Listen auf Änderungen der Grösse...
        compListener =
            new ComponentAdapter() {
                public void componentResized(ComponentEvent ce) {
                    // Debounces resizing: the first event starts a one-shot timer of one second
                    // and each later event restarts it, so TimerListener reloads only once the
                    // size has been still for a full second.
                    if (timer == null) {
                        timer = new Timer(1000, new TimerListener());
                        timer.setInitialDelay(1000);
                        timer.setCoalesce(true);
                        timer.setRepeats(false);
                        timer.start();
                    } else {
                        timer.restart();
                    }
                }
            };

        addComponentListener(compListener);

        // Set here because prevPage did not yet exist during the first load.
        prevPage.setEnabled(pageNum > 1);
    }

    /**
     * Builds a new image component for the URL, makes it the only child of the content pane and
     * places the marks on it; with resize the frame is fitted to the image while the resize
     * listener is detached, and finally attaches it again on success and failure. Both caught
     * exceptions come from the component's constructor, so on failure ic and the content pane keep
     * the previous image and false is returned after an error dialog.
     */
    private boolean loadImage(URL            url,
                              boolean        resize,
                              boolean        allowSelection) {
        
        Image image = Toolkit.getDefaultToolkit().getImage(url);
        boolean removedCompListener = false;
        try {
            ic = new DigilibImageComponent(image,
						                   allowSelection,
						                   this,
						                   messages,
						                   false);
			ic.addMouseListener(this);
			ic.addMouseMotionListener(this);
			Dimension dim = ic.getPreferredSize();
            if (resize) {
                // temporär Listener entfernen
                removeComponentListener(compListener);
                removedCompListener = true;
                // Grösse des Fenster setzen
                setSize(dim.width + 5, dim.height + 5);
            }

            cachedSize = dim;

            Container content = getContentPane();
            content.removeAll();
            content.add(ic);
			realizeMarks();
            if (resize) {
                pack();
            }
            // Records the window now on screen so reload can put it back if a later load fails.
            shown = new float[] { wx, wy, ww, wh, zx, zy, zoomed ? 1 : 0 };
			
        } catch(InterruptedException ie) {
            getToolkit().beep();
            CommonGUI.errorDialog("FailedLoadImage",
								  new Object[] { url.toExternalForm() });
            return false;
        } catch(CreationException ce) {
			getToolkit().beep();
			// getWidth and getHeight return -1 while a size is unknown; when both are known the
			// image did arrive, so the failure is reported as a memory error instead of a load
			// error.
			if (image.getHeight(null) != -1 && image.getWidth(null) != -1) {
				CommonGUI.errorDialog("OutOfMemoryError",
						  null);
			} else {
				CommonGUI.errorDialog("FailedLoadImage",
							          new Object[] { url.toExternalForm() });
			}
			return false;
		} finally {
            if (removedCompListener) {
                // Listener für Änderung der Fenstergrösse registrieren
                addComponentListener(compListener);
            }
		}
		return true;
    }
	
	/**
	 * Converts each stored mark into a pixel mark for the current view and gives the new list to
	 * the component; marks whose point falls outside the view are left out, and the component
	 * keeps this list itself.
	 */
	private void realizeMarks() {
		
		List drawMarks = new ArrayList();
		Iterator iterator = marks.iterator();
		while (iterator.hasNext()) {
			Mark mark = (Mark)iterator.next();
			Point p = convertRelCoords(mark.rp.x,
								   	   mark.rp.y);
			if (p != null) {
				drawMarks.add(
					new DigilibImageComponent.Mark(p, mark.sym));
			}
		}
		ic.setMarks(drawMarks);
		ic.repaint();
	
    }

    /**
     * Labels the item from the message bundle and uses the bundle key as action command, which
     * actionPerformed matches by its first letter and its ending; a null accelerator gives no
     * shortcut.
     */
    private JMenuItem newMenuItem(String command, KeyStroke accelerator) {
        JMenuItem menuItem = new JMenuItem(messages.getString(command));
        menuItem.setActionCommand(command);
        menuItem.addActionListener(this);
        menuItem.setAccelerator(accelerator);

        return menuItem;
    }

    /**
     * Clamps the selection to the component's preferred size, sends it back to the component only
     * when clamping changed it, enables Zoom while a rectangle exists and forwards the same event
     * to every listener. Example: width 400, x 350, width 100 becomes width 50.
     */
    public void rectangleSelected(RectangleEvent re) {
        
        // Position des Rectangles im Fenster bestimmen
        rect = re.getSelectedRectangle();
        Dimension size = ic.getPreferredSize();
        if (rect != null) {
            // Falls Rectangle gegen die Ränder geht, auf Grenzen begrenzen
            Rectangle origRect = new Rectangle(rect);
            if (rect.x < 0) rect.x = 0;
            if (rect.y < 0) rect.y = 0;
            if (rect.x + rect.width > size.width) rect.width = size.width - rect.x;
            if (rect.y + rect.height > size.height) rect.height = size.height - rect.y;
            // Bildkomponente aktualisieren, wenn Rechteck geändert wurde
            if (! rect.equals(origRect)) setSelectedRectangle(rect);
        }
		
		zoomArea.setEnabled(rect != null);

        Iterator iterator = listeners.iterator();
        while(iterator.hasNext()) {
            RectangleListener listener = (RectangleListener)iterator.next();
            listener.rectangleSelected(re);
        }
    }

    /**
     * Also used to show a clamped selection on the component.
     */
    public void setSelectedRectangle(Rectangle rect) {
        ic.setSelectedRectangle(rect);
    }

    public void addRectangleListener(RectangleListener rl) {
        listeners.add(rl);
    }

    public void removeRectangleListener(RectangleListener rl) {
        listeners.remove(rl);
    }


    private void cleanup() {
        // A pending resize reload must not reach the disposed frame.
        if (timer != null) timer.stop();
        // Empties the component's parent and drops ic before the frame is disposed.
        if (ic != null) {
            Container parent = ic.getParent();
            parent.removeAll();
            ic = null;
        }
        dispose();
        disposed = true;
    }

    // Formularvariablen für Anfrage an den Scaler:
    // fn=Pfad	        Der Pfad auf dem Server
    // pn=	            Seitennummer
    // dw=, dh=	        Anzeigegrösse
    // wx=, wy=	        Ausschnittsursprung relativ zur Bildgrösse
    // ww=, wh=	        Ausschnittsgrösse relativ zur Bildgrösse
    // mo=q<n>	        Qualitätsstufe
    // cont=, brgt=	    Kontrast und Helligkeit (0 ist normal)

    private URL constructURL() {
        // Erzeugt URL, indem Parameter aneinandergereiht werden

        StringBuffer buf = new StringBuffer();

        Dimension size = getSize();
		// The frame size is requested as the display size; when either side is zero, MAX_X by
		// MAX_Y is used.
		if (size.width == 0 || size.height == 0) {
			size.width = MAX_X;
			size.height = MAX_Y;
		}
		
        // Parameters are appended in the order fn, pn, dw, dh, then the window in zoom, then mo,
        // cont and brgt.
        buf.append(baseURL);
        buf.append("?fn=" + pathName);
        buf.append("&pn=" + pageNum);
        buf.append("&dw=" + size.width);
        buf.append("&dh=" + size.height);
        
        // Refreshed on every request so Prev Page follows pageNum; null only during the
        // constructor's first load.
        if (prevPage != null) {
            prevPage.setEnabled(pageNum > 1);
        }
        
        // In zoom mode the selected pixel rectangle is nested into the current window. Example:
        // wx=0.2, ww=0.5, width 400, rect.x=100, rect.width=200 gives wx=0.325, zx=0.575, ww=0.25.
        // The lines computing zx and zy must still see the old ww. When only zoomed, zx and zy are
        // unchanged, so ww and wh come out the same and a resize reload keeps the window.
        if (zoomMode || zoomed) {
			// The selection is scaled by the component's size, not by the frame size sent as dw
			// and dh.
			size = ic.getPreferredSize();
			if (zoomMode) {
				wx += ww * rect.x / size.width;
				wy += wh * rect.y / size.height;
				zx = wx + ww * rect.width / size.width;
				zy = wy + wh * rect.height / size.height;
			}
			buf.append("&wx=" + windowFormat.format(wx));
			buf.append("&wy=" + windowFormat.format(wy));
			ww = zx - wx;
			buf.append("&ww=" + windowFormat.format(ww));
			wh = zy - wy;
			buf.append("&wh=" + windowFormat.format(wh));
			// After any zoomed request the view counts as zoomed, and Fit is offered to go back to
			// the whole image.
			zoomed = true;
			fitArea.setEnabled(true);
		}
		
		// Example: quality 2 adds mo=q2, while quality 0 adds nothing.
		if (moQuality > 0) {
			buf.append("&mo=q" + moQuality);
		}
		
		buf.append("&cont=" + levelFormat.format(cont));
		buf.append("&brgt=" + levelFormat.format(brgt));
        
        URL url = null;
        
        try {
            // A malformed URL is only printed, and null is returned.
            url = new URL(buf.toString());
        } catch(MalformedURLException mue) {
            mue.printStackTrace();
        }
        
        System.out.println("fetching " + url);

        return url;
    }

    /**
     * On failure the previous component stays, and the view window it shows is put back. The page
     * number stays at the page asked for, so the next page step passes over it.
     */
    private void reload() {
        repaint();
        // Wait cursor while the image loads; it is reset afterwards on success and on failure.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        
        if (! loadImage(constructURL(), true, allowSelection)) {
            wx = shown[0]; wy = shown[1]; ww = shown[2]; wh = shown[3]; zx = shown[4]; zy = shown[5];
            zoomed = shown[6] > 0;
            fitArea.setEnabled(zoomed);
        }

        setCursor(Cursor.getDefaultCursor());
        // After a failure ic is still the previous component, so this repaints the old image.
        ic.repaint();
        validate();
    }
	
	/**
	 * Maps a fraction of the whole image to a pixel in the current view, or returns null when the
	 * point falls outside the component. Example: width 400, wx 0.2, ww 0.5 and x 0.45 give ax =
	 * 400 × 0.25 / 0.5 = 200.
	 */
	private Point convertRelCoords(double x, double y) {
		
		// converts relative image coords to absolute ones.
		Dimension size = (cachedSize != null) ? cachedSize : ic.getPreferredSize();
		int ax = (int)(size.width * ((x - wx)/ww));
		int ay = (int)(size.height * ((y - wy)/wh));
        if (ax < 0 || ax > size.width
         || ay < 0 || ay > size.height) {
			return null;
		} else {
        	return new Point(ax, ay);
		}
    }
	
	/**
	 * Inverse of convertRelCoords: pixel 200 with width 400, wx 0.2 and ww 0.5 gives 0.2 + 200 ×
	 * 0.5 / 400 = 0.45. There is no range check, so pixels off the image give fractions outside 0
	 * to 1.
	 */
	private RelPoint convertAbsCoords(int x, int y) {
		
		// converts absolute image coords to relative ones.
        Dimension size = (cachedSize != null) ? cachedSize : ic.getPreferredSize();
        float rx = wx + x*ww/size.width;
        float ry = wy + y*wh/size.height;
		return new RelPoint(rx, ry);
    }
    
    /**
     * Offers sliders for quality, brightness and contrast; only OK stores the new values and
     * reloads, and any other result, closing the dialog included, changes nothing.
     */
    private void userSetOptions() {
        
        JSlider quality = new JSlider(JSlider.HORIZONTAL, 0, 2, moQuality);
        quality.setMajorTickSpacing(1);
        quality.setPaintTicks(true);
        quality.setSnapToTicks(true);
        
        // Brightness and contrast are held as tenths of the slider value: slider 3 stores 0.3, and
        // 0.3 opens the slider at 3.
        JSlider brightness = new JSlider(JSlider.HORIZONTAL, -10, 10, (int)(brgt * 10));
        JSlider contrast = new JSlider(JSlider.HORIZONTAL, -10, 10, (int)(cont * 10));
        
        JPanel options = new JPanel();
        options.setLayout(new GridLayout(3,2));
        
        options.add(new JLabel("Quality: "));
        options.add(quality);
        options.add(new JLabel("Brightness: "));
        options.add(brightness);
        options.add(new JLabel("Contrast: "));
        options.add(contrast);
        
        int res = JOptionPane.showOptionDialog(this,
                                               new Object[] { options },
                                               messages.getString("DigilibOptions"),
                                               JOptionPane.OK_CANCEL_OPTION,
                                               JOptionPane.PLAIN_MESSAGE,
                                               null,
                                               null,
                                               null);
        if (res != JOptionPane.OK_OPTION) return;
        
        moQuality = quality.getValue();
        brgt = brightness.getValue()/10f;
        cont = contrast.getValue()/10f;
        
        reload();
    }

    /**
     * Dispatches on the ending of the command. Page moves and Fit reset the view to the whole
     * image before reloading, so a new page never opens zoomed.
     */
    public void actionPerformed(ActionEvent ae) {

        String command = ae.getActionCommand();

        if (command.startsWith("V")) {
			
			if (command.endsWith("prev_page")) {
                // Prev Page is disabled at page 1, so the menu does not take the page below 1.
                pageNum--;
                zoomed = false;
		        wx = 0;
		        wy = 0;
		        ww = 1;
		        wh = 1;
		        zx = 0;
		        zy = 0;
				reload();
                
			} else if (command.endsWith("next_page")) {
                pageNum++;
                zoomed = false;
		        wx = 0;
		        wy = 0;
		        ww = 1;
		        wh = 1;
		        zx = 0;
		        zy = 0;
				reload();
                
			} else if (command.endsWith("jump_page")) {
				// Cancel returns null and text that is not a number fails to parse; both beep and
				// leave the page and view unchanged.
				String page =
					JOptionPane.showInputDialog(this,
											    messages.getString("JumpPage"));
				try {
                    pageNum = Integer.parseInt(page);
				} catch (NumberFormatException nfe) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
                zoomed = false;
		        wx = 0;
		        wy = 0;
		        ww = 1;
		        wh = 1;
		        zx = 0;
		        zy = 0;
				reload();

            } else if (command.endsWith("zoom")) {
                // zoomMode is set only across this reload so constructURL nests the selection into
                // the window once; later reloads keep the window as it is. Zoom stays disabled
                // until a new rectangle is selected.
                zoomMode = true;
				zoomArea.setEnabled(false);
                reload();
                zoomMode = false;
			} else if (command.endsWith("fit")) {
                zoomed = false;
		        wx = 0;
		        wy = 0;
		        ww = 1;
		        wh = 1;
		        zx = 0;
		        zy = 0;
				fitArea.setEnabled(false);
                reload();
			} else if (command.endsWith("opts")) {
                userSetOptions();
            }
        }
    }

    /**
     * With Ctrl or Meta the mark under the pointer becomes the dragged mark as well as the touched
     * one; a plain press sets only the touched mark, which Delete removes. A press away from every
     * mark clears the touched mark.
     */
    public void mousePressed(MouseEvent me) {
        if ((me.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.META_MASK))>0) {
            selectedMark = ic.testHit(me.getPoint());
            touchedMark = selectedMark;
        } else {
            touchedMark = ic.testHit(me.getPoint());
        }
    }
    
    /**
     * Writes the dragged mark's pixel position back, as fractions, into the stored mark with the
     * same symbol, so the move survives the next realizeMarks.
     */
    public void mouseReleased(MouseEvent me) {
        // update mark coordinates
        if (selectedMark != null) {
            Iterator iterator = marks.iterator();
            while (iterator.hasNext()) {
                Mark mark = (Mark)iterator.next();
                if (mark.sym == selectedMark.sym) {
                    mark.rp = convertAbsCoords(selectedMark.p.x, selectedMark.p.y);
                    selectedMark = null;
                    break;
                }
            }
        }
    }
    public void mouseEntered(MouseEvent me) {}
    public void mouseExited(MouseEvent me) {}
    /**
     * A double click stores a new mark at the pointer, in fractions and with the next symbol,
     * redraws all marks and touches the mark now under the pointer.
     */
    public void mouseClicked(MouseEvent me) {
        if (me.getClickCount() == 2) {
			marks.add(new Mark(convertAbsCoords(me.getX(), me.getY()), ++curSym));
            realizeMarks();
            touchedMark = ic.testHit(me.getPoint());
        }
    }
   
    /**
     * Moves the selected pixel mark, which is the object in the component's list, so the repaint
     * shows it at once; only mouseReleased updates the stored fractions.
     */
    public void mouseDragged(MouseEvent me) {
        if ((me.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.META_MASK))>0 && selectedMark != null) {
            Point p = me.getPoint();
            selectedMark.p.x = p.x;
            selectedMark.p.y = p.y;
            ic.repaint();
        }
    }
    public void mouseMoved(MouseEvent me) {}
    
    public void keyPressed(KeyEvent ke) {
        if (touchedMark != null) {
            int keyCode = ke.getKeyCode();
            // Removes the touched mark and shifts every higher symbol down by one, so the symbols
            // stay consecutive. Example: marks 1,2,3 with 2 deleted become 1,2, and curSym goes
            // from 3 to 2. The mark is then no longer touched, so a second press deletes nothing.
            if (keyCode == KeyEvent.VK_DELETE || keyCode == KeyEvent.VK_BACK_SPACE) {
                Iterator iterator = marks.iterator();
                while (iterator.hasNext()) {
                    Mark mark = (Mark)iterator.next();
                    if (mark.sym == touchedMark.sym) {
                        iterator.remove();
                    } else if (mark.sym > touchedMark.sym) {
                        mark.sym = (char)(mark.sym - 1);
                    }
                }
                curSym--;
                touchedMark = null;
                realizeMarks();
            }
        }
    }
    
    public void keyReleased(KeyEvent ke) {}
    public void keyTyped(KeyEvent ke) {}

    /**
     * Opens one client on a sample path at page 1, with the base URL from the imagebase property
     * or a default, no owner and selection allowed; any Throwable from construction is printed and
     * the program exits.
     */
    public static void main(String[] argv) {

        String baseURL  = TextManager.getProperty("imagebase", "http://scaler.example/docuserver/digitallibrary/servlet/Scaler/");
        
        String pathName = "digifiles/exp1/archimedes_image_repository/archimedes_large/bianc_locam_009_la_1615/009-01-pageimg";
		int pageNum = 1;
        String title = "Digilib: " + pathName + " [" + pageNum + "]";
        
		try {
		    new DigilibClient(new WindowManager(),
		    				  baseURL,
		    				  pathName,
		    				  pageNum,
		    				  title,
		    				  null,
		    				  TextManager.getMessages(),
		    				  true);
		} catch(Throwable t) {
			System.err.println(t);
            System.exit(0);
		}
    }
    
    /**
     * Runs once a resize timer has expired; clearing timer lets the next resize start a fresh one.
     */
    class TimerListener implements ActionListener {
        
        public void actionPerformed(ActionEvent ae) {
            // Bild nach Grössenänderung des Fensters neu laden
            timer.stop();
            timer = null;
            // The resize events of loadImage's own setSize and pack arrive only after it has put the
            // listener back; they leave the image area at the image size, so they must not reload.
            if (!getContentPane().getSize().equals(cachedSize)) reload();
        }
    }
    
    /**
     * Position as fractions of the whole image, in the same terms as wx and wy.
     */
    class RelPoint {
        
		// internal class for relative coordinates.
        float x, y;

        public RelPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }
    
    /**
     * Stored mark: its place in fractions and its symbol, which links it to the pixel mark the
     * component draws.
     */
    class Mark {
        
        // internal class for marks.
        RelPoint rp;
        char sym;

        public Mark(RelPoint rp, char sym) {
            this.rp = rp;
            this.sym = sym;
        }
    }
}
