/*
 * Holds one highlight request: the text to match, three matching flags and a search language, all
 * fixed at construction and readable only through getters. Each instance also carries its own
 * WordTokenTable.
 */
package unnamed;

public class HighlightState  
{
  private WordTokenTable wordTokenTable;
  private String text;
  private String searchLang;
  private boolean orthNorm, accentless, regex;
  
  public HighlightState(String text,
    boolean orthNorm, boolean accentless, boolean regex, String searchLang) 
  {
    this.text = text;
    this.orthNorm = orthNorm;
    this.accentless = accentless;
    this.regex = regex;
    this.searchLang = searchLang;
    // A new table per state; getWordTokenTable returns this same object, so what callers store in
    // it stays tied to this state.
    wordTokenTable = new WordTokenTable();
  }
  
  public String getText()
  {
    return text;
  }
  
  public boolean isOrthNormal()
  {
    return orthNorm;
  }
  
  public boolean isAccentless()
  {
    return accentless;
  }
  
  public boolean isRegex()
  {
    return regex;
  }
  
  public String getSearchLang()
  {
    return searchLang;
  }
  
  public WordTokenTable getWordTokenTable()
  {
    return wordTokenTable;
  }
  
  public String toString()
  {
    // Fields are joined in braces, e.g. text "ab", flags true,false,true and language "la" give
    // {ab,true,false,true,la}; a null text prints as null.
    return new StringBuilder("{").append(text).append(",")
      .append(orthNorm).append(",").append(accentless)
      .append(",").append(regex).append(",").append(searchLang)
      .append("}").toString(); 
  }
}
