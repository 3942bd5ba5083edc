package unnamed;

/**
 * Thrown when an XML source cannot be read or parsed; the message is shown to the user.
 */
public class GenericParseException extends Exception
{
  public GenericParseException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
