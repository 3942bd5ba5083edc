package unnamed;

/**
 * Thrown when an edit is refused, for example while another pane holds the edit lock.
 */
public class IllegalEditException extends Exception
{
  public IllegalEditException(String msg)
  {
    super(msg);
  }
}
