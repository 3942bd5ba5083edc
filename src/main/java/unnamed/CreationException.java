package unnamed;

/**
 * Thrown when an object (an image, a transformer result) could not be created.
 */
public class CreationException extends Exception
{
  public CreationException(String msg)
  {
    super(msg);
  }
}
