package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
* ImageComponent displays an image.  The image can be of any size.
* ImageComponent has an optional 'selection rectangle.'  If the
* option is enabled, the user can draw a rectangle by dragging the
* mouse; the event is reported to the given RectangleListener.
*/
public class ImageComponent extends JComponent {

    /**
     * The image this component displays.
     */
    private Image image;

    /**
     * Dimensions of this component = dimensions of image.
     */
    private Dimension dim;

    /**
     * Color of the selection rectangle.
     */
    private Color selectionColor;

    /**
     * Start corner of the selection rectangle.
     */
    private Point startCorner;

    /**
     * End corner of the selection rectangle.
     */
    private Point endCorner;

    /**
     * Start corner of old selection rectangle.
     */
    private Point oldStartCorner;

    /**
     * End corner of old selection rectangle.
     */
    private Point oldEndCorner;

    /**
     * Pen stroke used to draw the rectangle.
     */
    private BasicStroke stroke;

    /**
     * Messages.
     */
    private ResourceBundle messages;

    /**
     * Whether selection is allowed.
     */
    private boolean allowSelection;

    /**
     * Whether to always confirm a selection change.
     */
    private boolean alwaysConfirm;

    /**
     * Creates a component.
     * @param image image drawn by this component.
     * @param allowSelection whether to allow selection.
     * @param rl listener notified of selected rectangles, may be null.
     * @param messages resource bundle containing messages.
     * @param alwaysConfirm whether to confirm a selection change.
     * @throws InterruptedException if MediaTracker is interrupted while loading 'image'.
     * @throws CreationException if image fails to load.
     */
    public ImageComponent (Image image, boolean allowSelection, RectangleListener rl, ResourceBundle messages,
                           boolean alwaysConfirm) throws InterruptedException, CreationException {

        // Initialize instance vars
        this.image = image;
        // Selection listeners, color and stroke are set up only when allowSelection is true, and
        // paint checks the same flag.
        this.allowSelection = allowSelection;
        this.messages = messages;
        this.alwaysConfirm = alwaysConfirm;

        // Load the image.
        MediaTracker mt = new MediaTracker (this);
        // waitForAll blocks the calling thread until the image loads or fails. The width and
        // height read below are only valid after this.
        mt.addImage (image, 0);
        mt.waitForAll();

        // Check for error while loading image.
        if (mt.isErrorAny())
            throw new CreationException ("can't instantiate "+this);

        // Size this component to be the same size as the image.
        dim = new Dimension (image.getWidth (null), image.getHeight (null));
        // The component size and preferred size are fixed to the image size and never track later
        // changes.
        setSize (dim);

        // Set up for selection of an area ?
        if (allowSelection) {

            // MouseListener
            addMouseListener (new MouseAdapter() {
                    // The previous corners are saved so that confirmChange can restore them if the
                    // user declines the change.
                    public void mousePressed (MouseEvent e) {
                        // Accept unless control or button 3 is down.
                        if ((e.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.BUTTON3_MASK)) == 0) {
                            // This implementation of code 
                            // makes a copy of coords in case user needs
                            // to back out
                            oldStartCorner = startCorner; oldEndCorner = endCorner;
                            startCorner = e.getPoint();
                        }
                    }
                    // Repainting before the prompt lets the user see the new rectangle while being
                    // asked. A declined change is never reported to the listener.
                    public void mouseReleased (MouseEvent e) {
                        // Accept unless control or button 3 is down.
                        if ((e.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.BUTTON3_MASK)) == 0) {
                            endCorner = e.getPoint();
                            repaint();
                            if (!confirmChange()) return;
                            // Tell anyone who might be interested.
                            if (rl != null) {
                                // Inside this adapter, 'this' is the MouseAdapter, not the
                                // component. The rectangle is null when press and release happen
                                // at the same point.
                                RectangleEvent re = new RectangleEvent (this, 0,
                                                                        null, getSelectedRectangle());
                                rl.rectangleSelected (re);
                            }
                        }
                    }
                });

            // MouseMotionListener
            addMouseMotionListener (new MouseMotionAdapter() {
                    // Casting the event source works because this listener is only ever added to
                    // this component.
                    public void mouseDragged (MouseEvent e)  {
                        // Accept unless control or button 3 is down.
                        if ((e.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.BUTTON3_MASK)) == 0) {
                            // Change the end corner.
                            endCorner = e.getPoint();
                            // Scroll to this point (so dragging continues outside the box leaves
                            // rectangle in the visible realm.
                            Rectangle r = new Rectangle (e.getX(), e.getY(), 1, 1);
                            ((ImageComponent) e.getSource()).scrollRectToVisible (r);
                            // Repaint to show new rectangle.
                            repaint();
                        }
                    }
                });

            // Initialize other instance vars
            selectionColor = ContentRenderPane.getColor ("colors.word");
            // The stroke is 2 pixels wide.
            stroke = new BasicStroke (2);
            startCorner = null;
            endCorner = null;

            // Trigger autoscroll
            setAutoscrolls (true);
        }
    }

    /**
     * Paint this component.
     */
    public void paint (Graphics g) {

        // Draw the image
        g.drawImage (image, 0, 0, this);

        if (allowSelection) {

            // The cast relies on Swing always passing a Graphics2D.
            Graphics2D g2 = (Graphics2D) g;

            // Set stroke
            g2.setStroke (stroke);

            // Set color
            g2.setColor (selectionColor);

            // Draw the selection rectangle
            if ((startCorner != null) && (endCorner != null) && (!startCorner.equals (endCorner))) {

                // Fetch corner coordinates
                double startX = startCorner.getX(), startY = startCorner.getY();
                double endX = endCorner.getX(), endY = endCorner.getY();

                // Create rectangle.
                Rectangle2D rect;
                // The corners are normalized so that width and height are never negative. For
                // example, start (50,40) and end (10,70) give x 10, y 40, w 40, h 30.
                if (startX > endX) {
                    if (startY > endY)
                        rect = new Rectangle2D.Double (endX, endY, startX - endX, startY - endY);
                    else
                        rect = new Rectangle2D.Double (endX, startY, startX - endX, endY - startY);
                }
                else {
                    if (startY > endY)
                        rect = new Rectangle2D.Double (startX, endY, endX - startX, startY - endY);
                    else
                        rect = new Rectangle2D.Double (startX, startY, endX - startX, endY - startY);
                }

                // Draw rectangle.
                g2.draw (rect);
            }
        }
    }

    /**
     * Get preferred size.
     */
    public Dimension getPreferredSize() {
        return dim;
    }

    /**
     * Get currently selected rectangle, or null if none
     * @return selected rectangle, if exists; null otherwise.
     */
    public Rectangle getSelectedRectangle() {
        // Return null if none selected.
        if ((startCorner == null) || (endCorner == null) || (startCorner.equals (endCorner)))
            return null;
        // Fetch corner coordinates
        double startX = startCorner.getX(), startY = startCorner.getY();
        double endX = endCorner.getX(), endY = endCorner.getY();
        // Create rectangle.
        Rectangle rect;
        // This is the same normalization as in paint, with coordinates truncated to int.
        if (startX > endX) {
            if (startY > endY)
                rect = new Rectangle ((int) endX, (int) endY, (int) (startX - endX), (int) (startY - endY));
            else
                rect = new Rectangle ((int) endX, (int) startY, (int) (startX - endX), (int) (endY - startY));
        }
        else {
            if (startY > endY)
                rect = new Rectangle ((int) startX, (int) endY, (int) (endX - startX), (int) (startY - endY));
            else
                rect = new Rectangle ((int) startX, (int) startY, (int) (endX - startX), (int) (endY - startY));
        }
        // Return rectangle
        return rect;
    }

    /**
     * Set the selected rectangle.
     * @param rect rectangle to select.
     */
    public void setSelectedRectangle (Rectangle rect) {

        // A null argument leaves the current selection unchanged. This method never repaints.
        if (rect == null) return;

        // Set the selection rectangle.
        startCorner = new Point ((int) rect.getX(), (int) rect.getY());
        // The end corner is origin plus size. A zero-size rectangle gives equal corners, so
        // getSelectedRectangle then returns null.
        endCorner = new Point ((int) rect.getX() + (int) rect.getWidth(),
                               (int) rect.getY() + (int) rect.getHeight());
    }

    /**
     * If selection is set to always confirm, then show a prompt; otherwise ignore.
     * 
     * @return whether to continue.
     */
    private boolean confirmChange() {
        // There is no prompt for a first selection because no old corners exist yet. On "No", both
        // corners are restored and false is returned.
        if (!alwaysConfirm) return true;
        if ((oldStartCorner == null) || (oldEndCorner == null)) return true;
        String message = messages.getString ("ConfirmChangeCoords");
        // Pop up a dialog
        int res = JOptionPane.showConfirmDialog (this, message, messages.getString ("Warning"),
                                                 JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (res == JOptionPane.YES_OPTION) return true;
        startCorner = oldStartCorner;
        endCorner = oldEndCorner;
        repaint();
        return false;
    }
}
