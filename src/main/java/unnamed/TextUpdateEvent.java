package unnamed;

import java.awt.Event;

/**
 * Fired by TextManager when the set of open texts changes: id 0 when a text is registered, 1 when
 * one is unregistered.
 */
public class TextUpdateEvent extends Event {

  public TextUpdateEvent(Object target, int id, Object arg) {
    super(target, id, arg);
  }
}
