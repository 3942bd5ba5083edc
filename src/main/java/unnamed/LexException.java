package unnamed;

/** Thrown by the lexers on input that none of their rules accepts. */
public class LexException extends Exception {
  public LexException(String msg) { super(msg); }
}
