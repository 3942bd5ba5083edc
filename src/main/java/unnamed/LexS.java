package unnamed;

/** A lexer that returns one string token per call, null at the end of input. */
public interface LexS {
  String yylex() throws java.io.IOException, LexException;
}
