package unnamed;

import java.awt.Font;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

import org.apache.oro.text.perl.Perl5Util;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.PatternMatcherInput;

/**
* Converter for pinyin to hanzi.  Because there are ambiguities in
* the pinyin system, users are allowed to choose among possible
* characters.
*/
public class Hanzi implements Encoder {

    /**
     * Number of list rows visible at once in the selection dialog; syllables with more candidates
     * scroll.
     */
    public static final int CHOICES_AT_A_TIME = 8;

    /**
     * Maps a toned syllable to a string of candidate characters, one char per candidate. Static,
     * so it is built once by the first encode and shared by all instances.
     */
    private static Map conversion;
    private static Perl5Util perlRE;
    /**
     * Cache of the last call, shared by all instances. The key is the input after tone and case
     * normalization, so "Ni3" and "ni3" hit the same entry.
     */
    private static String lastInput;
    private static String lastOutput;

    public String encode (String str) {
        if (conversion == null) initializeTable();
        // Replace tone digits with superscript digits
        str = str.replace ('1', '\u00B9');
        // The match below requires one of these superscripts after the letters, so each digit 1 to
        // 5 here acts as a tone mark ending a syllable.
        str = str.replace ('2', '\u00B2');
        str = str.replace ('3', '\u00B3');
        str = str.replace ('4', '\u2074');
        str = str.replace ('5', '\u2075');
        // Convert to lower case
        str = str.toLowerCase();
        // Cheap optimization, if it's the same as last string, don't
        // even try converting.
        if ((lastInput != null) && (lastOutput != null) && lastInput.equals (str))
            return lastOutput;
        // Instantiate a Perl 5 expression evaluator (pattern matcher
        // and substitution utility)
        if (perlRE == null) perlRE = new Perl5Util();
        MatchResult result; // Pattern matching result
        StringBuffer finalString = new StringBuffer(); // Final string (to be generated) ...
        // Do the regular expression match
        PatternMatcherInput input = new PatternMatcherInput (str); // Match in input
        String zi, dot;
        // The syllable alternative is tried first. Letters with no tone mark fall through to "(.)"
        // and are copied one char at a time. For example, "ni³hao³!" yields "ni³", "hao³" and "!".
        while (perlRE.match ("m/([a-z]+[\u00B9\u00B2\u00B3\u2074\u2075])|(.)/", input)) {
            result = perlRE.getMatch(); // Fetch match information
            zi = result.group (1); // Expect key of table
            dot = result.group(2); // No key of table, must be something else
            if (zi != null)
                finalString.append (getCharacter(zi)); // Translate
            else
                finalString.append (dot); // Output as is
        }
        // Cache input and output; if they match the input next time,
        // then don't recompute output
        lastInput = str;
        lastOutput = finalString.toString();
        return lastOutput;
    }

    /**
     * An unknown syllable comes back as itself plus '?'. A single candidate is returned without a
     * prompt.
     */
    private String getCharacter (String transLit) {
        String ch = (String) conversion.get (transLit);
        // If not in table, then translate as itself.
        if (ch == null) return transLit + '?';
        // If it has only one match, return it.
        if (ch.length() == 1) return ch;
        // otherwise let user pick one
        else return userSelect (ch, transLit);
    }

    private String userSelect (String choices, String translit) {

        // Each char of the candidate string becomes one list entry. This matches how
        // initializeTable appends exactly one char per character.
        String[] charList  = new String[choices.length()];
        for (int i = 0; i < choices.length(); i++)
            charList[i] = ""+choices.charAt(i);
        JList jlist = new JList (charList);
        jlist.setVisibleRowCount (CHOICES_AT_A_TIME);

        Font listFont = new Font (TextManager.getProperty ("fontname", "SansSerif"),
                                  Font.PLAIN, 36);
        jlist.setFont (listFont);

        JScrollPane scrollPane = new JScrollPane (jlist);

        MessageFormat mf = new MessageFormat (TextManager.getMessages().getString ("ChooseHanzi"));

        // The modal dialog blocks until it is dismissed, so the selection is read only afterwards.
        // If no row was picked, getSelectedValue returns null and the first candidate is taken.
        JOptionPane.showOptionDialog (null, new Object[] { mf.format (new Object[] { translit }), scrollPane },
                                      "Hanzi",   // title text
                                      JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
                                      null, new String[] { "OK" }, null);

        return jlist.getSelectedValue() != null ? (String) jlist.getSelectedValue() : charList[0];
    }

    /**
     * Initialize the conversion hash table with the translation
     * values, shared with Pinyin class.
     */
    private void initializeTable() {
        // Encoding the empty string is done only for its side effect of loading Pinyin.table.
        if (Pinyin.table == null) {
            Pinyin py = new Pinyin();
            py.encode ("");             // This will force it to load
        }
        // Now the hashtable to do look-ups based only on Chinese characters.
        conversion = new HashMap();
        // Run through the shared data
        String pinyin; char c; String hanzi;
        // Table index i stands for code point U+3401 + i. Index 0 gives U+3401, and index 0x100
        // gives U+3501. Each entry lists '/'-separated readings, and every reading becomes its own
        // key.
        for (int i = 0; i < Pinyin.table.length; i++) {
            // Skip entries without pinyin
            pinyin = Pinyin.table[i]; if (pinyin == null) continue;
            // Otherwise, compute the code point (index 0 is U+3401)
            c = (char) (i + 0x3401);
            // Map each pinyin entry to this code point
            StringTokenizer tokenizer = new StringTokenizer (pinyin, "/");
            while (tokenizer.hasMoreTokens()) {
                String translit = tokenizer.nextToken();
                hanzi = (String) conversion.get (translit);
                // A character is added once per reading. Candidates stay in table order, so lower
                // code points are offered first.
                if (hanzi == null)
                    conversion.put (translit, ""+c);
                else if (hanzi.indexOf (c) == -1)
                    conversion.put (translit, hanzi += c);
            }
        }
    }

}
