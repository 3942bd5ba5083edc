/*
 * Builds a modal dialog where the user chooses, for each language that offers display filters,
 * whether its text shows in the canonical encoding or through one of those filters, and applies
 * the chosen filter to text. The constructor reads the languages once and builds one labelled
 * combo box per qualifying language, keyed by language identifier. displayOptions lays these rows
 * out with OK and Cancel buttons the first time it is called. actionPerformed either writes each
 * selection back as the language's current view or resets the combos to the views already in
 * effect.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DisplayFilter implements ActionListener {
    
    private JDialog dialog;
    private JPanel contentPanel;
    private ResourceBundle messages;
    private List panels;
    /**
     * Maps language identifier to its combo box; only languages with at least one display filter
     * are entered, so OK and Cancel touch only those.
     */
    private Map selectors;
    
    public DisplayFilter() {
        messages = ResourceBundle.getBundle("Message");
        panels = new ArrayList();
        selectors = new HashMap();
        Iterator iterator = LanguageManager.getLanguages().iterator();
        while(iterator.hasNext()) {
            Language l = (Language) iterator.next();
            String langID = l.getIdentifier();
            PluggableFilter[] pfs = l.getDisplayFilters();
            // Languages without display filters get no row and no selector entry.
            if(pfs.length>0) {
                // The "Display" pattern is formatted with the language's full name as its single
                // argument.
                MessageFormat mf = new MessageFormat(messages.getString("Display"));
                String caption = mf.format(new Object[] {l.getFullName()});
                JLabel label = new PropertiesEditor.FixedSizeLabel(caption, 150, 25);
                // Option 0 is the plain encoding; option i+1 maps to view i
                String[] options = new String[pfs.length+1];
                options[0] = l.getCanonicalEncodingName();
                for(int i=0;i<pfs.length;i++)
                    options[i+1] = pfs[i].getDescription();
                JComboBox combo = new JComboBox(options);
                // A current view of -1 selects option 0, the plain encoding; view 2 selects option
                // 3, the description of pfs[2].
                combo.setSelectedIndex(l.getCurrentView()+1);
                selectors.put(langID, combo);
                JPanel panel = new JPanel();
                panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
                panel.add(label);
                panel.add(combo);
                panels.add(panel);
            }
        }
    
    }
    
    public void initDisplayWidgets() {
        JPanel mainPanel = new JPanel();
        // Zero rows lets the grid grow one row per panel in a single column.
        mainPanel.setLayout(new GridLayout(0, 1));
        Iterator iterator = panels.iterator();
        while(iterator.hasNext())
            mainPanel.add((JPanel) iterator.next());
        JButton op_cancel = new JButton(messages.getString("Cancel"));
        JButton op_OK = new JButton("OK");
	op_cancel.setActionCommand("cancel");
	op_OK.setActionCommand("ok");
	op_cancel.addActionListener(this);
	op_OK.addActionListener(this);
        JPanel buttonPanel = new JPanel();
	buttonPanel.setLayout(new FlowLayout());
	buttonPanel.add(op_OK);
	buttonPanel.add(op_cancel);
        contentPanel = new JPanel();
	contentPanel.setLayout(new BorderLayout());
	contentPanel.add(mainPanel, "Center");
        contentPanel.add(buttonPanel, "South");
    }
    
    public void displayOptions(Frame parent) {
        // Widgets are built once and reused, while each call wraps them in a new modal dialog that
        // blocks until OK or cancel hides it; it is then disposed.
        if(contentPanel==null)
            initDisplayWidgets();
        dialog = new JDialog(parent, messages.getString("DisplayOptions"), true);
        dialog.getContentPane().add(contentPanel);
        dialog.pack();
        dialog.setLocation(200, 200);
        dialog.setVisible(true);
        dialog.dispose();
    }
    
    public void actionPerformed(ActionEvent ae) {
        String command = ae.getActionCommand();
        // Hiding the dialog lets the blocking setVisible call in displayOptions return, which then
        // disposes it.
        dialog.setVisible(false);
        if(command.equals("cancel")) {
            // Cancel discards unapplied combo changes, so the next opening shows the views
            // actually in effect.
            List langs = new ArrayList(selectors.keySet());
            Iterator iterator = langs.iterator();
            while(iterator.hasNext()) {
                String key = (String) iterator.next();
                JComboBox combo = (JComboBox) selectors.get(key);
                Language l = LanguageManager.getLanguageByID(key);
                combo.setSelectedIndex(l.getCurrentView()+1);
            }
            return;
        }
        List langs = new ArrayList(selectors.keySet());
        Iterator iterator = langs.iterator();
        while(iterator.hasNext()) {
            String key = (String) iterator.next();
            JComboBox combo = (JComboBox) selectors.get(key);
            Language l = LanguageManager.getLanguageByID(key);
            // Reverses the constructor's offset: index 0 stores -1 for the plain encoding, index 2
            // stores view 1.
            l.setCurrentView(combo.getSelectedIndex()-1);
        }
        // Redraws trees and terms so that displayed text picks up the newly selected filters.
        TextManager.redrawTrees();
        TermManager.forceAllToRedraw();
    }
    
    /**
     * Returns the text unchanged when the language identifier is unknown or the language has no
     * current filter; otherwise that filter encodes it.
     */
    public String filter(String text, String lang) {
        Language l = LanguageManager.getLanguageByID(lang);
        if(l==null)
            return text;
        PluggableFilter pf = l.getCurrentFilter();
        if(pf==null)
            return text;
        else
            return pf.encode(text);
    }

}
