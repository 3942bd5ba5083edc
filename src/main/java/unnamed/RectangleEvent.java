package unnamed;

import java.awt.Event;
import java.awt.Rectangle;

/**
 * RectangleEvent tells a RectangleListener which rectangle of an image the user selected.
 * The rectangle may be null when nothing is selected.
 */
public class RectangleEvent extends Event {

  private Rectangle rect;

  public RectangleEvent(Object source, int id, Object arg, Rectangle rect) {
    super(source, id, arg);
    this.rect= rect;
  }

  /** The selected rectangle itself (not a copy), so a listener may adjust it before passing the event on. */
  public Rectangle getSelectedRectangle() {
    return rect;
  }
}
