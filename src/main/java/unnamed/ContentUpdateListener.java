package unnamed;

/**
 * Told of ContentUpdateEvents fired by a MultipleViews text.
 */
public interface ContentUpdateListener
{
  public void contentUpdated(ContentUpdateEvent evt);
}
