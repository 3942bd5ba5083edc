package unnamed;

/**
 * Told by TextManager when a text is registered or unregistered.
 */
public interface TextUpdateListener
{
  public void textsUpdated(TextUpdateEvent evt);
}
