/*
 * Turns typed Latin letters into Greek characters (beta code) in a text component, and lets a
 * following diacritic key rewrite the last vowel or rho in place as one precomposed character.
 * actionPerformed remembers where that letter was inserted and which marks (breathing, accent,
 * diaeresis or iota subscript) it already has; each new mark selects that character and replaces
 * it with the combined code point built in compose. caretUpdate drops this context when the caret
 * moves for any other reason, so marks typed afterwards are inserted as plain characters.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;

/** 
 * Greek Betacoding Action for JTextFields
 */

public class GreekKeyTypedAction
	   extends ArborKeyTypedAction
	   implements CaretListener
{
	/**
	 * Letters stand in Greek alphabet order: lowercase 'j' at index 17 gives 0x3b1 + 17 = U+03C2,
	 * final sigma, while 's' gives U+03C3.
	 */
	final static String ALPHA_TABLE = "ABGDEZHQIKLMNCOPRJSTUFXYW";
	final static String ALPHA_L_TABLE = ALPHA_TABLE.toLowerCase();
	/**
	 * Order matters: a breathing adds eight times the vowel's index to 0x1f00, so 'e' at index 2
	 * with ')' gives 0x1f10.
	 */
	final String VOWELS = "aAeEhHiIoOuUwW";
	private char vowel;
	private int location;	// Beginning of last greek character "coded"
	/**
	 * Code point of the vowel with the marks typed so far; a later mark either sets it from the
	 * vowel or offsets it, so "a" ")" "/" gives 0x1f00 then 0x1f04.
	 */
	private int compose;
	private boolean lastVowel = false;
	/**
	 * Each mark may be applied once and in a set order; a repeated or out-of-order mark clears
	 * lastVowel and is inserted as typed.
	 */
	private boolean cBreathing = false;
	private boolean cAccent = false;
	private boolean cExtra = false;
	private boolean inActionPerformed = false;
	
	public void actionPerformed (ActionEvent ae)
	{
		if (ae == null)
			return;
		String content = ae.getActionCommand();
		JTextComponent target = getTextComponent(ae);
		
		if (target == null || !target.isEditable() || !target.isEnabled())
			return;
		

		char c = content.charAt(0);

		inActionPerformed = true;
		
		if (insertsNothing(ae, c))
		{
			// Control characters and shortcut keys (Ctrl or Meta held) are ignored.
			inActionPerformed = false;
			return;
		}
		else if (c >= 'A' && c <= 'Z')
		{
			// Capitals map by their position in ALPHA_TABLE onto code points from U+0391, so 'B'
			// at index 1 becomes U+0392. 'V' is the only letter not in the table and is handled
			// separately, as is 'J': U+03A2 is unassigned, so capital sigma stands for it.
			if (c == 'V')
				content = "\u03DC";
			else if (c == 'J')
				content = "\u03A3";
			else
				content=""+(char)(ALPHA_TABLE.indexOf(c) + 0x391);
			
			if (VOWELS.indexOf(c) > -1 || c == 'R') {
				vowel = c;
				lastVowel = true;
				cBreathing = false;
				cAccent = false;
				cExtra = false;
				location = target.getSelectionStart();
			} else {
				lastVowel = false;
			}
		}
		else	if (c >= 'a' && c <= 'z') {
			if (c == 'v')
				content = "\u03DD";
			else
				content = ""+(char)(ALPHA_L_TABLE.indexOf(c) + 0x3b1);
			
			if (VOWELS.indexOf(c) > -1 || c == 'r') {
				vowel = c;
				lastVowel = true;
				cBreathing = false;
				cAccent = false;
				cExtra = false;
				location = target.getSelectionStart();
			} else {
				lastVowel = false;
			}
		}
		else if ( c == ':' ) {
			// Colon becomes a middle dot.
			content = "\u00B7";
			lastVowel = false;
		}
		else if ( lastVowel ) {
			switch (c) {	
				case '/':
					// On rejection content still holds the typed character, which is then inserted
					// normally and ends the vowel context.
					if (cAccent || cExtra || vowel == 'r' || vowel == 'R') {
						lastVowel = false;
						break;
					}
					if (cBreathing) {
						compose += 4;
					} else 
					{	switch (vowel) {
							/* Acute */
							case 'a': compose = 0x1f71; break;
							case 'e': compose = 0x1f73; break;
							case 'h': compose = 0x1f75; break;
							case 'i': compose = 0x1f77; break;
							case 'o': compose = 0x1f79; break;
							case 'u': compose = 0x1f7b; break;
							case 'w': compose = 0x1f7d; break;
							case 'A': compose = 0x1fbb; break;
							case 'E': compose = 0x1fc9; break;
							case 'H': compose = 0x1fcb; break;
							case 'I': compose = 0x1fdb; break;
							case 'O': compose = 0x1ff9; break;
							case 'U': compose = 0x1feb; break;
							case 'W': compose = 0x1ffb; break;
							default: compose = 0x1fff; break;
						}
					}
					content = ""+(char)compose;
					cAccent = true;
					// Selects the composed character, or up to the selection end if that lies
					// further, so replaceSelection below swaps it for the new form.
					target.select(location, Math.max(location + 1 , target.getSelectionEnd()));
					break; 
				case '=':
					if (cAccent || cExtra || vowel == 'r' || vowel == 'R') {
						lastVowel = false;
						break;
					}
					// Circumflex exists only for lowercase a, h, i, u and w; other vowels get
					// 0x1fff.
					if (cBreathing) {
						compose += 6;
					} else
					{	switch (vowel) {
							case 'a': compose = 0x1fb6; break;
							case 'h': compose = 0x1fc6; break;
							case 'i': compose = 0x1fd6; break;
							case 'u': compose = 0x1fe6; break;
							case 'w': compose = 0x1ff6; break;
							default: compose = 0x1fff; break;
						}
					}
					content = ""+(char)compose;
					cAccent = true;
					target.select(location, Math.max(location + 1 , target.getSelectionEnd()));
					break; 
				case '\\':
					if (cAccent || cExtra || vowel == 'r' || vowel == 'R') {
						lastVowel = false;
						break;
					}
					if (cBreathing) {
						compose += 2;
					} else
					{	switch (vowel) {
							/* Grave */
							case 'a': compose = 0x1f70; break;
							case 'e': compose = 0x1f72; break;
							case 'h': compose = 0x1f74; break;
							case 'i': compose = 0x1f76; break;
							case 'o': compose = 0x1f78; break;
							case 'u': compose = 0x1f7a; break;
							case 'w': compose = 0x1f7c; break;
							case 'A': compose = 0x1fba; break;
							case 'E': compose = 0x1fc8; break;
							case 'H': compose = 0x1fca; break;
							case 'I': compose = 0x1fda; break;
							case 'O': compose = 0x1ff8; break;
							case 'U': compose = 0x1fea; break;
							case 'W': compose = 0x1ffa; break;
							default: compose = 0x1fff; break;
						}
					}
					content = ""+(char)compose;
					cAccent = true;
					target.select(location, Math.max(location + 1 , target.getSelectionEnd()));
					break; 
				case '+':
					if (cBreathing || cExtra || vowel == 'r' || vowel == 'R') {
						lastVowel = false;
						break;
					}
					// Diaeresis after an accent maps to the combined form, e.g. iota with
					// circumflex 0x1fd6 becomes 0x1fd7.
					if (cAccent) {
						switch (compose) {
							case 0x1f76: compose = 0x1fd2; break;
							case 0x1f77: compose = 0x1fd3; break;
							case 0x1f7a: compose = 0x1fe2; break;
							case 0x1f7b: compose = 0x1fe3; break;
							case 0x1fd6:
							case 0x1fe6:
								compose++; break;
							default: compose = 0x1fff; break;
						}
					} else {
						switch (vowel) {
							case 'i': compose = 0x3ca; break;
							case 'u': compose = 0x3cb; break;
							case 'I': compose = 0x3aa; break;
							case 'U': compose = 0x3ab; break;
							default: compose = 0x1fff; break;
						}
					}
					content = ""+(char)compose;
					cExtra = true;
					target.select(location, Math.max(location + 1 , target.getSelectionEnd()));
					break; 
				case '|':
					if (cExtra || vowel == 'r' || vowel == 'R') {
						lastVowel = false;
						break;
					}
					// After a breathing, offsets of 128, 112 and 64 move alpha, eta and omega into
					// their iota subscript forms, e.g. 0x1f04 + 128 = 0x1f84.
					if (cBreathing) {
						switch (vowel) {
							case 'w':
							case 'W':compose += 64; break;
							case 'a':
							case 'A':compose += 128; break;
							case 'h':
							case 'H':compose += 112; break;
							default:compose = 0x1fff; break;
						}
					} else if (cAccent) {
						switch (compose) {
							case 0x1f70:
								compose = 0x1fb2;
								break;
							case 0x1f71:
								compose = 0x1fb4;
								break;
							case 0x1f74:
								compose = 0x1fc2;
								break;
							case 0x1f75:
								compose = 0x1fc4;
								break;
							case 0x1f7c:
								compose = 0x1ff2;
								break;
							case 0x1f7d:
								compose = 0x1ff4;
								break;
							case 0x1fb6:
							case 0x1fc6:
							case 0x1ff6:
								compose += 1;
								break;
							default:
								compose = 0x1fff;
								break;
						}
					} else {
						switch (vowel) {
							case 'a': compose = 0x1fb3; break;
							case 'h': compose = 0x1fc3; break;
							case 'w': compose = 0x1ff3; break;
							default: compose = 0x1fff; break;
						}
					}
					content = ""+(char)compose;
					cExtra = true;
					target.select(location, Math.max(location + 1 , target.getSelectionEnd()));
					break; 
				case '(':
				case ')':
					if (cBreathing || cAccent || cExtra) {
						lastVowel = false;
						break;
					}
					compose = 0x1f00;
					compose += (VOWELS.indexOf(vowel)) * 0x8;
					// Rho takes its own code points, since indexOf returns -1 for it; capital rho
					// with a smooth breathing gets 0x1fff.
					if ( c == ')' ) {
						if (vowel == 'r' )
							compose = 0x1fe4;
						else if (vowel == 'R')
							compose = 0x1fff;
					} else {
						compose++;
						if ( vowel == 'r' )
							compose = 0x1fe5;
						else if (vowel == 'R')
							compose = 0x1fec;
					}
					content = ""+(char)compose;
					cBreathing = true;
					target.select(location, Math.max(location + 1 , target.getSelectionEnd()));
					break; 
				default:
					lastVowel = false;
					break;
			}
		}
		target.replaceSelection(content);
		inActionPerformed = false;
	}
	/**
	 * inActionPerformed ignores the caret events caused by this action's own select and
	 * replaceSelection; ignoreCaretMovement comes from the superclass.
	 */
	public void caretUpdate(final CaretEvent ce) {
		if (inActionPerformed || ignoreCaretMovement)
			return;
		lastVowel = false;
	}    

}
