package unnamed;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.event.CaretListener;
import javax.swing.text.JTextComponent;
import javax.swing.text.Keymap;
import javax.swing.text.TextAction;

/**
* A number of actions to enable alternate keyboards and
* functionality, such as Greek, Arabic, and emacs emulation
*/
public class KeyboardHandler {

    /**
     * Keyboard actions shared by all text components.
     */
    private static GreekKeyTypedAction greekKeyTypedAction = new GreekKeyTypedAction();
    /**
     * One instance of each key-typed action is shared by every text component and keymap, so any
     * state they keep is shared too.
     */
    private static ArabicRomanKeyTypedAction arabicRomanKeyTypedAction = new ArabicRomanKeyTypedAction();
    private static ArabicKeyTypedAction arabicKeyTypedAction = new ArabicKeyTypedAction();

    /**
     * A table mapping JTextComponent -> CaretListener[]
     */
    private static Map caretListeners = new HashMap();

    /**
     * Set up the keymaps, so that we emulate Emacs keyboard commands
     * plus enable the C-Q key for toggling between different key modes.
     *
     * @param dummy a JTextComponent whose keymap is set up.
     * @param allowKill whether to bind the line-kill action to 'C-k'.
     */
    public static void setupKeymap (JTextComponent dummy, boolean allowKill) {
        // Parameters for setup of keymaps
        Keymap keymap = dummy.getKeymap();
        // Actions are looked up by their standard editor-kit names. A name the component does not
        // provide comes back null from the map.
        Action[] actions = dummy.getActions();

        // Build look-up table of action names -> action
        Map actionMap = new HashMap();
        for (int i = 0; i < actions.length; i++) {
            String key = (String) actions[i].getValue (Action.NAME);
            if (key != null) actionMap.put (key, actions[i]);
        }
        // Fetch the following named actions

        // Key actions
        Action selectionEndLineAction = (Action) actionMap.get ("selection-end-line");
        Action deleteAction = (Action) actionMap.get ("delete-next");
        Action backwardAction = (Action) actionMap.get ("caret-backward");
        Action forwardAction = (Action) actionMap.get ("caret-forward");

        // Text actions (needed for cut/paste stuff)
        Action selectionBackwardAction = (Action) actionMap.get ("selection-backward");
        Action cutAction = (Action) actionMap.get ("cut-to-clipboard");
        Action pasteAction = (Action) actionMap.get ("paste-from-clipboard");

        /**
         * Emulate emacs C-k: select to the end of the line, then delete.
         */
        TextAction killLineAction = new TextAction ("kill-end-line") {
                // With an empty selection at the end of a line, delete-next removes the newline
                // and joins the two lines.
                public void actionPerformed (ActionEvent ae) {
                    selectionEndLineAction.actionPerformed (ae);
                    deleteAction.actionPerformed (ae); // C-d
                }
            };

        /**
         * Emulate emacs C-t (transpose chars).  Uses cut/paste, which
         * changes the clipboard.
         */
        TextAction transposeCharsAction = new TextAction ("transpose-chars") {
                // For example, "ab|c" becomes "a|bc", "a" is selected and cut leaving "|bc", the
                // caret moves to "b|c", and paste gives "ba|c". This overwrites the clipboard.
                public void actionPerformed (ActionEvent ae) {
                    backwardAction.actionPerformed (ae); // C-b
                    selectionBackwardAction.actionPerformed (ae); // C-S-b
                    cutAction.actionPerformed (ae); // C-x C-w
                    forwardAction.actionPerformed (ae); // C-f
                    pasteAction.actionPerformed (ae); // C-y
                }
            };

        // Add keys to the 'default' keymap
        addCtrlKeyBinding (keymap, actionMap, KeyEvent.VK_A, "caret-begin-line"); // C-a
        addCtrlKeyBinding (keymap, actionMap, KeyEvent.VK_B, "caret-backward"); // C-b
        addCtrlKeyBinding (keymap, actionMap, KeyEvent.VK_D, "delete-next"); // C-d
        addCtrlKeyBinding (keymap, actionMap, KeyEvent.VK_E, "caret-end-line"); // C-e
        addCtrlKeyBinding (keymap, actionMap, KeyEvent.VK_F, "caret-forward"); // C-f

        // C-t (transpose)
        keymap.addActionForKeyStroke (KeyStroke.getKeyStroke (KeyEvent.VK_T, InputEvent.CTRL_MASK),
                                      transposeCharsAction);

        // C-k (line-kill), if allowed
        if (allowKill)
            keymap.addActionForKeyStroke (KeyStroke.getKeyStroke (KeyEvent.VK_K, InputEvent.CTRL_MASK), killLineAction);

        // C-q (cycle through the keyboard modes: default, Greek, Arabic/Roman, Arabic)
        keymap.addActionForKeyStroke (KeyStroke.getKeyStroke (KeyEvent.VK_Q, InputEvent.CTRL_MASK), new SwitchKeyboardAction (keymap));
    }

    /**
     * A binding is skipped silently when the named action is missing.
     */
    private static void addCtrlKeyBinding (Keymap keymap, Map actionMap, int keycode, String actionName) {
        KeyStroke stroke = KeyStroke.getKeyStroke (keycode, InputEvent.CTRL_MASK);
        Action action = (Action) actionMap.get (actionName);
        if (action != null)
            keymap.addActionForKeyStroke (stroke, action);
    }

    /**
     * Register the caret listeners to handle alternative keypad inputs
     * when those modes have been selected.  Each listener handles
     * a different keyboard mapping: Greek, Arabic/Roman, and
     * Arabic.
     *
     * @param comp a JTextComponent for which to register the caret listeners.
     */
    public static void registerCaretListeners (JTextComponent comp) {
        // Add Greek, Arabic/Roman, and Arabic caret listeners
        comp.addCaretListener (greekKeyTypedAction);
        comp.addCaretListener (arabicRomanKeyTypedAction);
        comp.addCaretListener (arabicKeyTypedAction);
        // Remember listeners
        caretListeners.put (comp, new CaretListener[] { greekKeyTypedAction, arabicRomanKeyTypedAction,
                                                        arabicKeyTypedAction });
    }

    /**
     * Unregister the caret listeners handling alternative keypad inputs
     *
     * @param comp a JTextComponent for which to unregister the caret listeners
     */
    public static void unregisterCaretListeners (JTextComponent comp) {
        // Remove Greek, Arabic/Roman, and Arabic caret listeners
        comp.removeCaretListener (greekKeyTypedAction);
        comp.removeCaretListener (arabicRomanKeyTypedAction);
        comp.removeCaretListener (arabicKeyTypedAction);
        // Forget listeners
        caretListeners.remove (comp);
    }

    /**
     * Return the caret listeners for a particular component
     * @param comp a JTextComponent
     * @return an array of the CaretListeners registered
    */
    public static CaretListener[] getCaretListeners (JTextComponent comp) {
        // Returns null for a component that was never registered or has been unregistered.
        return (CaretListener[]) caretListeners.get (comp);
    }

    /**
     * Class responsible for switching among various keyboard states,
     * cycling default -> Greek -> Arabic/Roman -> Arabic -> default.
     */
    public static class SwitchKeyboardAction extends TextAction {

        // Possible keyboard states.
        static final int DEFAULT = 0;
        static final int GREEK = 1;
        static final int ARABIC_ROMAN = 2;
        static final int ARABIC = 3;

        // Instance variables.
        Keymap keymap;
        /**
         * The array index equals the mode constant, so actions[mode] is the handler for that mode.
         */
        Action actions[];
        int mode;

        /**
         * Constructor
         *
         * @param keymap the keymap associated with the text component to
         * which keyboard switching behavior is being added.
         */
        public SwitchKeyboardAction (Keymap keymap) {
            // Keyboard switcher
            super ("switch-keyboard");
            // Init members
            this.keymap = keymap;
            this.mode = DEFAULT;
            // Actions
            actions = new Action[4];
            // The keymap's default action is captured here, so cycling back to DEFAULT restores
            // the original typing behavior.
            actions[DEFAULT] = keymap.getDefaultAction();
            actions[GREEK] = greekKeyTypedAction;
            actions[ARABIC_ROMAN] = arabicRomanKeyTypedAction;
            actions[ARABIC] = arabicKeyTypedAction;
        }

        /**
         * Action performed: switch among the various keyboard states.
         * @param e action performed.
         */
        public void actionPerformed (ActionEvent e) {
            // Switch keyboard state
            switch (mode) {
            // Each press advances one step: DEFAULT, GREEK, ARABIC_ROMAN, ARABIC, then back to
            // DEFAULT.
            case DEFAULT: mode = GREEK; break;
            case GREEK: mode = ARABIC_ROMAN; break;
            case ARABIC_ROMAN: mode = ARABIC; break;
            default: mode = DEFAULT; break;
            }
            // Set keymap to new mode
            keymap.setDefaultAction (actions[mode]);
        }
    }
}
