/*
 * An editable combo box that suggests prefix completions from a caller-supplied list of strings as
 * the user types. Key releases in the editor field drive it: arrow keys move the selection,
 * control characters reduce the list to the typed text, and other characters filter the
 * completions by prefix, fill in the first match and select its untyped tail. Around each model
 * and caret change made here, every ArborKeyTypedAction caret listener has its ignore flag set and
 * then cleared. Action listeners are also kept in a local list so removeAllActionListeners can
 * drop the ones added through this class.
 */
package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.CaretListener;
import javax.swing.text.Caret;
import javax.swing.text.JTextComponent;

public class AutoCompleteChooser extends JComboBox implements ActionListener, KeyListener {

  public AutoCompleteChooser() {
      super();
      // The model starts with one empty-string entry so the editor shows empty text.
      setModel(new DefaultComboBoxModel(new String[] {""}));
      setEditable(true);

      // Set by the text field's action listener below and read-and-cleared by isEnergized.
      energized = false;
      try {
        JTextField tf = (JTextField) getTextComponent();
        tf.addActionListener(
          new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
              energized = true;
            }
          }
        );
        tf.addFocusListener(
          new FocusListener() {
            public void focusGained(FocusEvent fe) {}

            public void focusLost(FocusEvent fe) {
              // Closes the suggestion popup when the field loses focus so the list is not left
              // open.
              AutoCompleteChooser.this.hidePopup();
            }
          }
        );
      } catch (ClassCastException e) {
        System.err.println("QChooser editor isn't a JTextField!");
      }

      actionListeners = new ArrayList();
      completions = new ArrayList();

      setAutoComplete(true);
  }

  /**
   * The list is stored, not copied, so later changes to it affect the next completion; its entries
   * must be Strings because processAutoCompletion casts them.
   */
  public void setPossibleCompletions(List completions) {
    this.completions = completions;
  }

  public void clear() {
    setModel(new DefaultComboBoxModel(new String[] {""}));
  }

  public JTextComponent getTextComponent() {
    try {
      return (JTextComponent) getEditor().getEditorComponent();
    } catch (ClassCastException e) {
      System.err.println("WARNING: The editor component for QChooser should be a JTextComponent!");
      return null;
    }
  }

  /**
   * Reports whether the field fired an action since the last call, then resets, so a second call
   * returns false unless another action fired.
   */
  public boolean isEnergized() {
    boolean state = energized;
    energized = false;
    return state;
  }

  public void addActionListener(ActionListener l) {
    actionListeners.add(l);
    super.addActionListener(l);
  }

  public void removeActionListener(ActionListener l) {
    actionListeners.remove(l);
    super.removeActionListener(l);
  }

  /**
   * Removes only listeners recorded by addActionListener and empties the record as it goes.
   */
  public void removeAllActionListeners() {
    for (Iterator i = actionListeners.iterator(); i.hasNext();) {
      super.removeActionListener((ActionListener) i.next());
      i.remove();
    }
  }

  public void setAutoComplete(boolean value) {
    JTextComponent tc = getTextComponent();
    if (tc == null) { return; }

    if (value) {
      tc.addKeyListener(this);
    } else {
      tc.removeKeyListener(this);
    }
  }

  public void keyPressed(KeyEvent ke) {}

  /**
   * Works on key release, so the field text already contains the typed character.
   */
  public void keyReleased(KeyEvent ke) {
    char keyChar = ke.getKeyChar();
    int  keyCode = ke.getKeyCode();

    // handle arrow keys
    if (keyCode == KeyEvent.VK_UP) {
      // Up at index 0 or Down at the last index leaves the selection unchanged.
      int i = getSelectedIndex();
      if (i > 0) {
        setSelectedIndex(i-1);
      }
      return;
    } else if (keyCode == KeyEvent.VK_DOWN) {
      int i = getSelectedIndex();
      if (i < getItemCount() - 1) {
        setSelectedIndex(i+1);
      }
      return;
    }
    
    // end this if the character is undefined
    if (keyChar == KeyEvent.CHAR_UNDEFINED) { return; }

    JTextComponent tc = getTextComponent();
    if (tc == null) { return; }
    String content = tc.getText();
    Caret  caret   = tc.getCaret();
    int    dot     = caret.getDot();

    CaretListener [] listeners = KeyboardHandler.getCaretListeners(tc);

    // When a selection exists, such as the filled-in completion tail, only the text before the
    // caret counts as typed, so the suggested tail is not treated as input.
    if (dot != caret.getMark()) {
      content = content.substring(0, dot);
    }

    // Control characters such as Backspace end completion: the list becomes the single kept string
    // and the popup closes.
    if (Character.isISOControl(keyChar)) {
      // on enter, keep the whole text and put the caret at its end
      if (ke.getKeyCode() == KeyEvent.VK_ENTER) { 
        content = tc.getText();
        dot     = content.length();
      }

      for (int i = 0; i<listeners.length; i++) {
        if (listeners[i] instanceof ArborKeyTypedAction) {
          ArborKeyTypedAction kta = (ArborKeyTypedAction) listeners[i];
          kta.setIgnoreCaretMovement(true);
        }
      }

      setModel(new DefaultComboBoxModel(new String[] {content}));
      hidePopup();
      // Puts the caret back at dot, which for Enter is the end of the full text.
      tc.setCaretPosition(dot);

      for (int i = 0; i<listeners.length; i++) {
        if (listeners[i] instanceof ArborKeyTypedAction) {
          ArborKeyTypedAction kta = (ArborKeyTypedAction) listeners[i];
          kta.setIgnoreCaretMovement(false);
        }
      }

      return;
    }

    processAutoCompletion(tc, content, caret, dot, listeners);
  }

  public void keyTyped(KeyEvent ke) {}

  private void processAutoCompletion(JTextComponent tc, String content, Caret caret, int dot, CaretListener [] listeners) {

    // Below two characters no completion is tried and the list holds only the typed text.
    if (content.length() < MIN_COMPLETE_LENGTH) {
      for (int i = 0; i<listeners.length; i++) {
        if (listeners[i] instanceof ArborKeyTypedAction) {
          ArborKeyTypedAction kta = (ArborKeyTypedAction) listeners[i];
          kta.setIgnoreCaretMovement(true);
        }
      }

      setModel(new DefaultComboBoxModel(new String[] {content}));
      hidePopup();

      for (int i = 0; i<listeners.length; i++) {
        if (listeners[i] instanceof ArborKeyTypedAction) {
          ArborKeyTypedAction kta = (ArborKeyTypedAction) listeners[i];
          kta.setIgnoreCaretMovement(false);
        }
      }

      return;
    }

    // Case-sensitive prefix match that keeps the order of the completions list.
    List choices = new ArrayList();
    for (Iterator i = completions.iterator(); i.hasNext();) {
      String s = (String) i.next();
      if (s.startsWith(content)) {
        choices.add(s);
      }
    }

    if (choices.size() == 0) {
      for (int i = 0; i<listeners.length; i++) {
        if (listeners[i] instanceof ArborKeyTypedAction) {
          ArborKeyTypedAction kta = (ArborKeyTypedAction) listeners[i];
          kta.setIgnoreCaretMovement(true);
        }
      }

      setModel(new DefaultComboBoxModel(new String[] {content}));
      hidePopup();

      for (int i = 0; i<listeners.length; i++) {
        if (listeners[i] instanceof ArborKeyTypedAction) {
          ArborKeyTypedAction kta = (ArborKeyTypedAction) listeners[i];
          kta.setIgnoreCaretMovement(false);
        }
      }

      return;
    }

    for (int i = 0; i<listeners.length; i++) {
      if (listeners[i] instanceof ArborKeyTypedAction) {
        ArborKeyTypedAction kta = (ArborKeyTypedAction) listeners[i];
        kta.setIgnoreCaretMovement(true);
      }
    }

    setModel(new DefaultComboBoxModel(choices.toArray()));

    // The popup opens only when there is more than one match; a single match is just filled in.
    if (choices.size() > 1) {
      showPopup();
    }
    setSelectedIndex(0);

    String firstChoice = (String) choices.get(0);
    // Example: content "ab", dot 2, first choice "abcd"; the text becomes "abcd", the caret goes
    // to 4 and is then moved back to 2, selecting "cd" so the next typed character replaces it.
    tc.setText(firstChoice);
    tc.setCaretPosition(firstChoice.length());
    tc.moveCaretPosition(dot);

    for (int i = 0; i<listeners.length; i++) {
      if (listeners[i] instanceof ArborKeyTypedAction) {
        ArborKeyTypedAction kta = (ArborKeyTypedAction) listeners[i];
        kta.setIgnoreCaretMovement(false);
      }
    }
  }


  // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< Important Variables >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> //
  private List    completions;
  private List    actionListeners;
  private boolean energized;


  // <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< Constants >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> //
  final static int MIN_COMPLETE_LENGTH = 2;
}
