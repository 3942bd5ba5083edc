package unnamed;

/**
 * A RectangleListener is told when the user selects a rectangle in an image.
 */
public interface RectangleListener extends java.util.EventListener {
  void rectangleSelected(RectangleEvent re);
}
