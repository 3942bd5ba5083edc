package unnamed;

/**
 * A text that can be shown in several views at once; the views listen for content updates.
 */
public interface MultipleViews
{
  public void addContentUpdateListener(ContentUpdateListener listener);
  public void removeContentUpdateListener(ContentUpdateListener listener);
}
