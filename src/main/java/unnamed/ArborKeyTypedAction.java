package unnamed;

import javax.swing.text.DefaultEditorKit;

public class ArborKeyTypedAction extends DefaultEditorKit.DefaultKeyTypedAction {
  /**
   * Off by default; only the setter below changes it.
   */
  protected boolean ignoreCaretMovement = false;

  public void setIgnoreCaretMovement(boolean value) {
    ignoreCaretMovement = value;
  }
}
