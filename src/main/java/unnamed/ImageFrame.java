package unnamed;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;

/**
* ImageFrame displays an image of arbitrary size in a JFrame.  It is
* convenient in this setup to have access to items like links, so the
* image's ContentOwner is stored and used to follow a link from the
* image.  The image itself may have selectable areas; this frame may
* have several RectangleListeners attached.
*/
public class ImageFrame extends ArborFrame implements ActionListener, RectangleListener {
    /**
     * URL of image.
     */
    private URL url;
    
    /**
     * Reference to component that 'owns' this object.
     */
    private ContentOwner owner;
    
    /**
     * Image component drawn in this frame.
     */
    private ImageComponent ic;
    
    /**
     * Table containing back and next links.
     */
    private PageLinkTable pages;
    
    /**
     * Rectangle listeners.
     */
    private List listeners;
    
    /**
     * The menu bar.
     */
    private JMenuBar theMenuBar;
    
    /**
     * 'V'iew menu
     */
    private JMenu viewMenu;
    
    /**
     * previous page menu item
     */
    private JMenuItem prevPage;
    
    /**
     * next page menu item
     */
    private JMenuItem nextPage;
    
    /**
     * The window manager.
     */
    private WindowManager wm;
    
    /**
     * Messages.
     */
    private ResourceBundle messages;
    
    /**
     * Whether selection is allowed.
     */
    private boolean allowSelection;
    
    /**
     * Whether this frame has been disposed.
     */
    private boolean disposed;
    
    /**
     * Maximum initial width of this frame
     */
    public static int MAX_X = 600;
    
    /**
     * Maximum initial height of this frame.
     */
    public static int MAX_Y = 600;
    
    /**
     * Modifier mask used for menu accelerators.
     */
    private final int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    
    /**
     * Creates a frame.
     * @param wm window manager of this window
     * @param url image URL.
     * @param virtURI URI referencing this ImageFrame.
     * @param owner content owner used to follow links.
     * @param messages resource bundle containing messages.
     * @param allowSelection whether to allow selection.
     */
    public ImageFrame (WindowManager wm, URL url, String virtURI, ContentOwner owner,
                       ResourceBundle messages, boolean allowSelection) {
        // Create frame, give the frame an ID, so other URIs referencing it refer to the same object
        super (virtURI);
        // Add this window to the window manager
        this.wm = wm; wm.addWindow (this);
        // Store instance vars
        this.url = url;
        // The window is added to the manager before loading, so a failed load must remove it
        // again. Otherwise it would linger in the window menu.
        this.owner = owner;
        this.messages = messages;
        this.allowSelection = allowSelection;
        // Create list for rectangle listeners
        listeners = new ArrayList();
        // Load image
        if (!loadImage (url, true, allowSelection)) {
            // On failure the constructor returns before the menus exist, so viewMenu stays null.
            // The disposed flag set by cleanup makes setPageLinkTable a no-op.
            wm.removeWindow (this);
            cleanup();
            return;
        }
        // Remove from WindowManager on close and update all menus
        final JFrame frame = this;
        // The listener removes itself after cleanup so that it does not keep the frame reachable.
        addWindowListener (new WindowAdapter() {
                public void windowClosing (WindowEvent e) {
                    wm.removeWindow (frame);
                    wm.freeMenuResources (theMenuBar);
                    cleanup();
                    frame.removeWindowListener (this);
                }
            });
        // Build the menu bar
        theMenuBar = new JMenuBar();
        // -------------------------------------------------------------------
        // View menu
        // -------------------------------------------------------------------
        viewMenu = ArborApplication.newMenu ("View");
        // The View menu stays disabled until setPageLinkTable supplies navigation and adds its
        // items.
        viewMenu.setEnabled (false);
        theMenuBar.add (viewMenu);
        // ----------------------------------------------------------------------
        // WINDOW MENU
        // ----------------------------------------------------------------------
        theMenuBar.add (wm.getWindowMenu (theMenuBar, 1));
        // Set the menu bar
        setJMenuBar (theMenuBar);
        setVisible (true);
    }
    
    /**
     * Load image in this frame.  Set the initial image and the image
     * within the scroll pane.
     *
     * @param url URL of image.
     * @param resize whether to resize the frame to fit the image.
     */
    private boolean loadImage (URL url, boolean resize, boolean allowSelection) {
        // Create image.
        Image image = Toolkit.getDefaultToolkit().getImage (url);
        try {
            // Create component. Wait for image to load.  Selection changes are reported to this frame.
            ic = new ImageComponent (image, allowSelection, this, messages, true);
            // Maximize the image frame with a max size
            Dimension dim = ic.getSize();
            // The frame size is capped at MAX_X by MAX_Y. For example, a 1024x300 image gives a
            // 620x330 frame with resize on.
            int x = Math.min (dim.width, MAX_X), y = Math.min (dim.height, MAX_Y);
            // Resize this frame to accomodate the image size.
            if (resize) setSize (x + 20, y + 30);
            // Set the image component of the scroll pane.
            Container content = getContentPane(); content.removeAll();
            // Old content is removed only after the new component was built, so a failed load
            // keeps the previous image on screen.
            content.add (new JScrollPane (ic));
        }
        // Interrupted while waiting for image
        catch (InterruptedException e) {
            getToolkit().beep();
            CommonGUI.errorDialog ("FailedLoadImage", new Object[] { url.toExternalForm() });    
            return false;
        }
        // Image error.
        catch (CreationException ce) {
            getToolkit().beep();
            // Known dimensions mean the header was read but the load still failed, which is
            // reported as out of memory. A width or height of -1 means the image could not be read
            // at all.
            if ((image.getHeight (null) != -1) && (image.getWidth (null) != -1))
                CommonGUI.errorDialog ("OutOfMemoryError", null);
            else
                CommonGUI.errorDialog ("FailedLoadImage", new Object[] { url.toExternalForm() });
            return false;
        }
        this.url = url;
        return true;
    }

    /**
     * Perform an action corresponding to the menu item the user
     * selected.  This is an ActionListener.
     * Action events will look like: V_view_large.
     *
     * @param ae the action event
     */
    public void actionPerformed (ActionEvent ae) {
        String command = ae.getActionCommand();
        // View large image
        if (command.equals ("V_view_large")) {
            // The large image is assumed to be in a 'large' subdir
            String s = url.toExternalForm();
            int n = s.lastIndexOf ("/");
            if ((n != -1) && (++n < s.length())) {
                XLink link = new XLink (s.substring (0, n) + "large/" + s.substring (n, s.length()));
                link.open (owner);
            }
            // Problem with link creation
            else
                getToolkit().beep();
        }
        // Previous page
        else if (command.equals ("V_prev_page")) {
            try {
                // Page navigation reloads without resizing and with selection disabled. Any
                // failure, including from locate, just beeps. A page that fails to load leaves
                // the old one on screen and in the title, while the table stays at the page asked
                // for, so the next step passes over it.
                XLink prev = pages.getPreviousPageLink();
                if (!loadImage (prev.locate (owner), false, false))
                    return;
                setTitle (prev.toString());
                wm.rebuildMenus();
                invalidate(); validate();
            }
            catch (Exception e) {
                getToolkit().beep();
            }
            finally {
                // Update the state of the back/next option.
                prevPage.setEnabled (pages.hasPrevious());
                nextPage.setEnabled (pages.hasNext());
            }
        }
        // Next page
        else if (command.equals ("V_next_page")) {
            try {
                XLink next = pages.getNextPageLink();
                if (!loadImage (next.locate (owner), false, false))
                    return;
                setTitle (next.toString());
                wm.rebuildMenus();
                invalidate(); validate();
            }
            catch (Exception e) {
                System.out.println (e);
                getToolkit().beep();
            }
            finally {
                // Update the state of the back/next option.
                prevPage.setEnabled (pages.hasPrevious());
                nextPage.setEnabled (pages.hasNext());
            }
        }
    }

    /**
     * Set the backward/forward navigation table for this frame.
     *
     * @param pages navigation table.
     */
    public void setPageLinkTable (PageLinkTable pages) {

        // Unstable state
        if (disposed) return;

        // Set the navigation table.
        this.pages = pages;

        // Enable view item
        viewMenu.setEnabled (true);

        // The shortcut mask is the platform menu modifier, so the accelerators use Ctrl or
        // Command.
        JMenuItem viewLarge = newMenuItem ("V_view_large", KeyStroke.getKeyStroke (KeyEvent.VK_L, shortcutMask));
        prevPage = newMenuItem ("V_prev_page", KeyStroke.getKeyStroke (KeyEvent.VK_P, shortcutMask));
        nextPage = newMenuItem ("V_next_page", KeyStroke.getKeyStroke (KeyEvent.VK_N, shortcutMask));

        viewMenu.add (viewLarge);
        viewMenu.addSeparator();
        viewMenu.add (prevPage);
        viewMenu.add (nextPage);

        // Set state of back/forward
        prevPage.setEnabled (pages.hasPrevious());
        nextPage.setEnabled (pages.hasNext());
    }

    /**
     * New menu item.
     * 
     * @param command action command.
     * @param accelerator keyboard accelerator.
     * @return menu item created.
     */
    private JMenuItem newMenuItem (String command, KeyStroke accelerator) {
        JMenuItem menuItem = new JMenuItem (messages.getString (command));
        menuItem.setActionCommand (command);
        menuItem.addActionListener (this);
        menuItem.setAccelerator (accelerator);
        return menuItem;
    }

    /**
     * Notify any registered listeners that the user selected a rectangle.
     *
     * @param re the rectangle event
     */
    public void rectangleSelected (RectangleEvent re) {
        // Listeners are called in registration order. Adding or removing one during dispatch makes
        // the ArrayList iterator throw ConcurrentModificationException.
        Iterator iterator = listeners.iterator();
        while (iterator.hasNext()) {
            RectangleListener listener = (RectangleListener) iterator.next();
            listener.rectangleSelected (re);
        }
    }

    /**
     * Set the selected rectangle of the component.
     *
     * @param rect user selection
     */
    public void setSelectedRectangle (Rectangle rect) {
        ic.setSelectedRectangle (rect);    	
    }

    /**
     * Return whether selection is enabled.
     *
     * @return whether selection is enabled.
     */
    public boolean isSelectionAllowed() {
        return allowSelection;
    }

    /**
     * Add a rectangle listener.
     * @param rl rectangle listener.
     */
    public void addRectangleListener (RectangleListener rl) {
        // The same listener may be added more than once, and it is then notified once per
        // registration.
        listeners.add (rl);
    }

    /**
     * Remove rectangle listener.
     * @param rl rectangle listener.
     */
    public void removeRectangleListener (RectangleListener rl) {
        // This removes only the first matching registration.
        listeners.remove (rl);
    }

    /**
     * Clean up component references so the image content gets
     * collected by the garbage collector.
     */
    private void cleanup() {
        // Emptying the parent drops the references to the image so it can be collected. The
        // disposed flag blocks later setPageLinkTable calls.
        if (ic != null) {
            Container parent = ic.getParent();
            parent.removeAll();
            ic = null;
        }
        dispose();
        disposed = true;
    }

    /**
     * Test method
     */
    public static void main (String[] argv) {
        // argv[0] serves as both the image URL and the frame's virtual URI. Any failure is printed
        // and the program exits with status 0.
        try {
            new ImageFrame (new WindowManager(), new URL (argv[0]), argv[0], null,
                            TextManager.getMessages(), true);
        } catch (Throwable t) { System.err.println (t); System.exit (0); }
    }
}
