package unnamed;

/**
 * A parallel text could not be read.
 */
public class TextParseException extends Exception
{
  public TextParseException(String message)
  {
    super(message);
  }
}
