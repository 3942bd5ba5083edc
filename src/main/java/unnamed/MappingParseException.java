package unnamed;

/**
 * The mapping file of a parallel text could not be read.
 */
public class MappingParseException extends Exception
{
  public MappingParseException(String message)
  {
    super(message);
  }
}
