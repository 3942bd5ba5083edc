package unnamed;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.LayeredHighlighter;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * Renders boxes when text is highlighted.
 *
 */
public class BoxHighlightPainter extends LayeredHighlighter.LayerPainter implements Colorizable{
    protected Color color; // The color for the box

    /**
     * Constructs a new box painter. The drawing color has
     * to be specified in <code>c</code>.
     */
    public BoxHighlightPainter(Color c) {
        color = c;
    }

    // --- LayerPainter methods --------------------------------

    public void paint(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c) {
        // Do nothing
    }

    /**
     * Outlines the highlighted range and returns the area covered; null means nothing was drawn
     * because the offsets could not be mapped. drawRect spans width+1 by height+1 pixels, hence
     * the -1s that keep the outline inside alloc.
     */
    public Shape paintLayer(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c, View view) {
        g.setColor(color);

        Rectangle alloc = null;

        // Shortcut for entire view highlight
        if ((offs0 == view.getStartOffset()) && (offs1 == view.getEndOffset())) {

            // A range covering the whole view uses the given allocation directly and skips
            // modelToView.
            if (bounds instanceof Rectangle) {
                alloc = (Rectangle)bounds;
            } else {
                alloc = bounds.getBounds();
            }

        } else {
            // Get coordinates for highlight
            try {
                Shape shape = view.modelToView(offs0, Position.Bias.Forward,
                    offs1,Position.Bias.Backward,
                    bounds);
                alloc = (shape instanceof Rectangle) ?  
                    (Rectangle)shape : 
                    shape.getBounds();

            } catch (BadLocationException e) {
                // can't render
            	return null;
            }
        }

        // Draw the box starting at the shape upper left and extending
        // to the lower right.
        g.drawRect(alloc.x, alloc.y, alloc.width - 1, alloc.height - 1);

        return alloc;
    }

    public void setColor(Color c){
        this.color = c;
    }
}
