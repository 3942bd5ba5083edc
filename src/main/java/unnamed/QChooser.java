package unnamed;

import java.util.LinkedList;
import java.util.List;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;

/**
 * Queue chooser: an editable combo box over a bounded history, newest first. With autoComplete the
 * history also serves as the completions.
 */
public class QChooser extends AutoCompleteChooser {
  private LinkedList queue = new LinkedList();
  private int maxHistory;

  public QChooser(int maxHistory, boolean autoComplete) {
    this.maxHistory = maxHistory;
    setPossibleCompletions(queue);
    setAutoComplete(autoComplete);
  }

  /**
   * Puts s at the front (moving an equal entry there), drops the oldest beyond maxHistory and
   * leaves s selected.
   */
  public void addToHistory(String s) {
    if (s == null || s.equals(""))
      return;
    queue.remove(s);
    queue.addFirst(s);
    while (queue.size() > maxHistory)
      queue.removeLast();
    setModel(new DefaultComboBoxModel(queue.toArray()));
  }

  public List getQueue() {
    return queue;
  }

  /**
   * The text in the editor, so that OK without Enter takes what was typed; never null: callers
   * compare and print the selection.
   */
  public Object getSelectedItem() {
    Object o = getEditor().getItem();
    return o == null ? "" : o;
  }

  /**
   * The combo box refills its editor with getSelectedItem(); it gets the model's choice instead.
   */
  public void configureEditor(ComboBoxEditor editor, Object item) {
    super.configureEditor(editor, getModel().getSelectedItem());
  }
}
