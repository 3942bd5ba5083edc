package unnamed;

import java.awt.Event;

/**
 * Fired by TextManager when the set of open texts changes.
 */
public class TextUpdateEvent extends Event {

  // Event ids:

  public static final int TEXT_REGISTERED = 0;
  public static final int TEXT_UNREGISTERED = 1;

  public TextUpdateEvent(Object target, int id, Object arg) {
    super(target, id, arg);
  }
}
