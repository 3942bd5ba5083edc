package unnamed;

/**
 * Thrown when an XML source cannot be read or parsed; the message is shown to the user.
 */
public class GenericParseException extends Exception
{
  public GenericParseException(String msg)
  {
    super(msg);
  }

  public GenericParseException(String msg, Throwable cause)
  {
    super(msg, cause);
  }

  public String getMessage()
  {
    String msg = super.getMessage();
    Throwable cause = getCause();
    if(msg == null && cause != null) return cause.toString();
    if(cause != null && cause.getMessage() != null && !msg.equals(cause.getMessage()))
      return msg + ": " + cause.getMessage();
    return msg;
  }
}
