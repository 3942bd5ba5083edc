package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;

/**
 * Transliterates typed ASCII keys into Unicode Arabic codepoints
 */
public class ArabicKeyTypedAction extends ArborKeyTypedAction implements
        CaretListener {
    static final String ALPHA_TABLE = "'|>&<}AbptvjHxd*rzs$SDTZEg     _" +
            "fqklmnhwYy"; // spaces fill positions with no letter
    /**
     * Diacritic keys: index i maps to U+064B + i, so 'a' at index 3 gives U+064E.
     */
    static final String POINT_TABLE = "FNKaui~o";
    private int location;
    private boolean inActionPerformed = false;

    public void actionPerformed(ActionEvent ae) {
        if (ae == null) {
            return;
        }
        String content = ae.getActionCommand();
        JTextComponent c = getTextComponent(ae);
        if (c != null && c.isEditable() && c.isEnabled()) {
            char letter = content.charAt(0);
            // Control characters and shortcut keys (Ctrl or Meta held) insert nothing.
            if (insertsNothing(ae, letter)) {
                return; // control characters
            }
            // Set while this action edits the text, so caretUpdate ignores the caret move it
            // causes.
            inActionPerformed = true;
            int i; // index into the tables
            // Space is excluded because spaces fill the empty table slots. The index is added to
            // U+0621, so 'b' at index 7 gives U+0628.
            if (letter != ' ' && (i = ALPHA_TABLE.indexOf(letter)) > -1) {
                // it is one of the alphabetic characters
                content = "" + (char) (0x621 + i);
            } else if ((i = POINT_TABLE.indexOf(letter)) > -1) {
                // it is one of the diacritics
                content = "" + (char) (0x64b + i);
            } else if ("1234567890!@#%()[]. ".indexOf(letter) > -1) {
                // it is a character requiring no mapping
                content = "" + letter;
            } else if (letter == '`') { // extra classes of punctuation and
                // orthography
                content = "\u0670";
            } else if (letter == '{') {
                content = "\u0671";
            } else if (letter == ',') {
                content = "\u060C";
            } else if (letter == ';') {
                content = "\u061B";
            } else if (letter == '?') {
                content = "\u061F";
            } else {
                // Keys with no mapping insert nothing.
                return;
            }
            c.replaceSelection(content);
            inActionPerformed = false;

        }
    }

    public void caretUpdate(CaretEvent ce) {
        if (inActionPerformed || ignoreCaretMovement) {
            return;
        }
    }
}
