package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.text.DefaultEditorKit;

public class ArborKeyTypedAction extends DefaultEditorKit.DefaultKeyTypedAction {
  /**
   * Off by default; only the setter below changes it.
   */
  protected boolean ignoreCaretMovement = false;

  public void setIgnoreCaretMovement(boolean value) {
    ignoreCaretMovement = value;
  }

  /**
   * A control character, or a key typed with Ctrl or Meta held (a shortcut), inserts nothing.
   */
  protected static boolean insertsNothing(ActionEvent ae, char c) {
    return c < 0x20 || c == 0x7F
      || (ae.getModifiers() & (ActionEvent.CTRL_MASK | ActionEvent.META_MASK)) != 0;
  }
}
