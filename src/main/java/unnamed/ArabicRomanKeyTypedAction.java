/*
 * Turns keystrokes into Latin transcription characters for Arabic. Each plain key is inserted as
 * typed. A following '_', '+' or '<' replaces that character with a marked letter and keeps its
 * upper case. actionPerformed records the last inserted character and where it went. caretUpdate
 * shares the lastTyped flag: any caret move not caused by the insertion itself ends the chance to
 * compose, so a modifier only applies to the character typed just before it.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;

/**
 * Composes Latin transcription characters for Arabic from ASCII key
 * sequences.
 */
public class ArabicRomanKeyTypedAction extends ArborKeyTypedAction implements
        CaretListener {
    /**
     * Selection start at the moment the last plain character was inserted; the composing branches
     * select from here to replace that character.
     */
    private int location;
    private int compose;
    /**
     * Last plain character inserted; it is lowered to lower case at the start of the next
     * keystroke, and uCase carries its case into the composed result.
     */
    private char last;
    /**
     * True only while the character just inserted may still be combined with a modifier key.
     */
    private boolean lastTyped = false;
    /**
     * Set around replaceSelection so caretUpdate ignores the caret movement the insertion itself
     * causes.
     */
    private boolean inActionPerformed = false;

    public void actionPerformed(ActionEvent ae) {
        if (ae == null) {
            return;
        }
        String content = ae.getActionCommand();
        JTextComponent c = getTextComponent(ae);
        if (c != null && c.isEditable() && c.isEnabled()) {
            char letter = content.charAt(0);
            if (insertsNothing(ae, letter)) {
                return; // skip control characters and shortcut keys (Ctrl or Meta held)
            }
            inActionPerformed = true;
            boolean uCase = false;
            // Example: typing 'S' then '<' lowers last to 's', selects the S, picks U+1E63, and
            // toUpperCase turns it into U+1E62.
            if (Character.isUpperCase(last)) // if last was upper case
            {
                last = Character.toLowerCase(last);
                uCase = true;
            }
            if (letter == '_' && lastTyped && (last == 'a' || last == 'u'
                    || last == 'i' || last == 't' || last == 'd')) {
                // Selects at least the one character at location, or farther if a selection
                // already reaches past it, so replaceSelection overwrites the base letter.
                c.select(location, Math.max(location + 1, c.getSelectionEnd()));
                switch (last) {
                    case 'a':
                        content = "\u0101";
                        break; // a macron
                    case 'u':
                        content = "\u016B";
                        break; // u macron
                    case 'i':
                        content = "\u012B";
                        break; // i macron
                    case 't':
                        content = "\u1E6F";
                        break; // t line below
                    case 'd':
                        content = "\u1E0F";
                        break; // d line below
                }
                // Cleared so a second modifier key right after is inserted as plain text rather
                // than composed again.
                lastTyped = false;
                if (uCase) {
                    content = content.toUpperCase(); // wouldn't be this
                    // easy for all letters
                }
            } else if (letter == '+' && lastTyped &&
                    (last == 'g' || last == 's' || last == 'h')) {
                c.select(location, Math.max(location + 1, c.getSelectionEnd()));
                switch (last) {
                    case 'g':
                        content = "\u01E7";
                        break; // g caron
                    case 'h':
                        content = "\u1E2B";
                        break; // h breve below
                    case 's':
                        content = "\u0161";
                        break; // s caron

                }
                lastTyped = false;
                if (uCase) {
                    content = content.toUpperCase(); // wouldn't be this
                    // easy for all letters
                }
            } else if (letter == '<' && lastTyped &&
                    (last == 'h' || last == 's' || last == 'd' || last == 't' || last == 'z' ||
                            last == 'g')) {
                c.select(location, Math.max(location + 1, c.getSelectionEnd()));
                switch (last) {
                    case 's':
                        content = "\u1E63";
                        break; // dotted s
                    case 'd':
                        content = "\u1E0d";
                        break; // dotted d
                    case 't':
                        content = "\u1E6D";
                        break; // dotted t
                    case 'z':
                        content = "\u1E93";
                        break; // dotted z
                    case 'h':
                        content = "\u1E25";
                        break; // dotted h
                    case 'g':
                        content = "\u0121";
                        break; // dotted g
                }
                lastTyped = false;
                if (uCase) {
                    content = content.toUpperCase(); // wouldn't be this
                    // easy for all letters
                }
            } else {
                // Any other key, including a modifier that has no composed form after last, is
                // inserted as plain text and becomes the new base for composing.
                location = c.getSelectionStart();
                switch (letter) {
                    case 0x27:
                        content = "\u02BE"; // right half ring
                        break;
                    case '"':
                        content = "\u02BF"; // left half ring
                        break;
                    // other characters are inserted unchanged
                }
                lastTyped = true;
                last = letter;
            }
            c.replaceSelection(content);
            inActionPerformed = false;
        }
    }

    public void caretUpdate(CaretEvent ce) {
        if (inActionPerformed || ignoreCaretMovement) {
            return;
        }
        // A click or arrow key moves the caret away from the base letter, so composing stays off
        // until the next plain key is typed.
        lastTyped = false;
    }
}
