/*
 * Image component that also draws numbered marks at pixel positions over the image and finds the
 * mark under a point. The mark list is replaced as a whole through setMarks and read by paint and
 * testHit.
 */
package unnamed;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

public class DigilibImageComponent extends ImageComponent {

    private List marks = new ArrayList();
    private Font markFont = new Font("SansSerif", Font.BOLD, 8);
    private Color markColor = new Color(204, 0, 0);

	static final int HALF_MARK_SIZE = 10;

    public DigilibImageComponent (Image          image,
			                      boolean        allowSelection,
			                      RectangleListener rl,
			                      ResourceBundle messages,
			                      boolean        alwaysConfirm)
    throws InterruptedException, CreationException {
        // Ruft Konstruktor der Superklasse auf
	    super(image, allowSelection, rl, messages, alwaysConfirm);
    }
    
    /**
     * Keeps the given list itself, not a copy; null becomes an empty list, so paint and testHit
     * need no null check.
     */
    public void setMarks(List marks) {
		
		if (marks == null) {
			this.marks = new ArrayList();
		} else {
			this.marks = marks;
		}
    }
    
    /**
     * Returns the first mark in list order whose point lies less than HALF_MARK_SIZE away on both
     * axes, otherwise null. Example: a mark at (50, 50) is hit from (59, 41) but not from (60,
     * 50).
     */
    public Mark testHit(Point p) {
        
        Iterator iterator = marks.iterator();
        while (iterator.hasNext()) {
            Mark mark = (Mark)iterator.next();
            if (Math.abs(p.x - mark.p.x) < HALF_MARK_SIZE
             && Math.abs(p.y - mark.p.y) < HALF_MARK_SIZE) {
				return mark;
			}
        }
        
        return null;
    }
    
    public void paint(Graphics g) {
        // GrundFunktionalität von ImageComponent
        super.paint(g);
        
        Graphics2D g2 = (Graphics2D) g;
        
        // Marks zeichnen
        g2.setFont(markFont);
        Iterator iterator = marks.iterator();
        while (iterator.hasNext()) {
            Mark mark = (Mark)iterator.next();
            // The square is HALF_MARK_SIZE wide, with its lower right corner on the mark point,
            // and the symbol is drawn in white inside it.
            Rectangle2D rect = new Rectangle2D.Double(mark.p.x - HALF_MARK_SIZE,
                                                      mark.p.y - HALF_MARK_SIZE,
                                                      HALF_MARK_SIZE,
                                                      HALF_MARK_SIZE);
            g2.setColor(markColor);
            g2.fill(rect);
            g2.setColor(Color.white);
            g2.drawString(mark.sym + "", mark.p.x - HALF_MARK_SIZE + 2, mark.p.y - 2);
        }
    }
     
    /**
     * Mark in component pixels with its one-char symbol.
     */
    public static class Mark {
        
        Point p;
        char sym;
        
        public Mark(Point p, char sym) {
            this.p = p;
            this.sym = sym;
        }
        
        public String toString() {
            return "Mark " + sym + ":" + p;
        }
    }

}
