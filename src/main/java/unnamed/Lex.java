package unnamed;

/** A lexer that returns one character per call, null at the end of input. */
public interface Lex {
  Character yylex() throws java.io.IOException, LexException;
}
