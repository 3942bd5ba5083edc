package unnamed;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

import org.apache.oro.text.regex.Perl5Compiler;

/**
 * Turns a lemmatized query (lemmas separated by single spaces) into a Perl5 pattern, without
 * slashes, that finds any inflected form of each lemma, the lemmas in sequence as a phrase.
 */
public class LemmatizedSearchCompiler {

  /**
   * The forms come from the morphology tool in the stored encoding and are matched in the
   * current view, so each goes through the language's filter. Returns null, after telling the
   * user, when a lemma has no known forms.
   */
  public static String getRegex(String query, Language lang, MorphologyTool morph) {
    String before = Language.charClass(lang.getStartDelims(true) + lang.getEndDelims(true));
    String after = Language.charClass(lang.getEndDelims(true));
    StringBuffer regex = new StringBuffer("(^|" + before + ")");
    StringTokenizer lemmas = new StringTokenizer(query, " ");
    while (lemmas.hasMoreTokens()) {
      String lemma = lemmas.nextToken();
      List forms = morph == null ? null : morph.getFormsForLemma(lemma, lang.getIdentifier());
      if (forms == null || forms.isEmpty()) {
        MessageFormat mf = new MessageFormat(TextManager.getMessages().getString("NoLemmaForms"));
        JOptionPane.showMessageDialog(null, mf.format(new Object[] {lemma}),
                                      TextManager.getMessages().getString("Warning"),
                                      JOptionPane.WARNING_MESSAGE);
        return null;
      }
      regex.append("(");
      for (Iterator i = forms.iterator(); i.hasNext(); )
        regex.append(Perl5Compiler.quotemeta(lang.filter((String) i.next())))
             .append(i.hasNext() ? "|" : ")");
      regex.append(lemmas.hasMoreTokens() ? after + "+" : "");
    }
    // The end edge is only looked at, so a form right after another one is found as well.
    return regex.append("(?=" + after + "|$)").toString();
  }
}
