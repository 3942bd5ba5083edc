/*
 * Builds one row per preference, each pairing a label with an input that is filled from
 * TextManager and recorded in fields under its property key. OK calls apply and then closes the
 * modal dialog; Cancel closes it without writing anything. apply compares each input with the
 * stored value and writes only the ones that differ. If any changed, it saves the properties and
 * refreshes every open window. The public static newField and row helpers, with the fixed-size
 * classes, give each row a 150 by 25 label so that rows line up.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * The preferences dialog, saved to properties.xml in the config dir; and the fixed-size rows that
 * other dialogs line up with.
 */
public class PropertiesEditor extends JDialog {
  /** property name to its field */
  Map fields = new LinkedHashMap();

  public PropertiesEditor(Frame owner) {
    super(owner, TextManager.getMessages().getString("Preferences"), true);
    ResourceBundle messages = TextManager.getMessages();
    Box box = Box.createVerticalBox();

    JComboBox fonts = new JComboBox(GraphicsEnvironment.getLocalGraphicsEnvironment()
                                    .getAvailableFontFamilyNames());
    // Fields are registered in the order the rows are added, and the LinkedHashMap keeps that
    // order, so apply visits them top to bottom.
    box.add(newField("PrefFontName", "PrefFontNameTooltip", field("fontname", fonts)));
    box.add(newField("PrefFontSize", "PrefFontSizeTooltip", text("fontsize")));
    box.add(newField("PrefDefaultLang", "PrefDefaultLangTooltip", text("defaultlang")));
    box.add(newField("PrefColorWord", "PrefColorWordTooltip", color("colors.word")));
    box.add(newField("PrefColorFind", "PrefColorFindTooltip", color("colors.find")));
    // Adds ten term colour rows, keyed colors.term1 to colors.term10; for i = 3 the key is
    // colors.term3 and the label and tooltip have 3 filled into their message patterns.
    for (int i = 1; i <= 10; i++) {
      Object[] n = { Integer.valueOf(i) };
      box.add(row(MessageFormat.format(messages.getString("PrefColorTerm"), n),
                  MessageFormat.format(messages.getString("PrefColorTermTooltip"), n),
                  color("colors.term" + i)));
    }
    box.add(newField("PrefIndent", "PrefIndentTooltip", text("serialize.indent")));
    box.add(newField("PrefEntitize", "PrefEntitizeTooltip", check("serialize.entitize")));
    box.add(newField("PrefTabs", "PrefTabsTooltip", check("serialize.tabs")));
    box.add(newField("PrefIgnoreWS", "PrefIgnoreWSTooltip", check("ignore-extra-ws-in-containers")));
    JComboBox lafs = new JComboBox();
    // The empty first item offers no look-and-feel class, and the editable combo also accepts a
    // class name that is not in the installed list.
    lafs.addItem("");
    UIManager.LookAndFeelInfo[] installed = UIManager.getInstalledLookAndFeels();
    for (int i = 0; i < installed.length; i++)
      lafs.addItem(installed[i].getClassName());
    lafs.setEditable(true);
    box.add(newField("PrefLAF", "PrefLAFTooltip", field("laf", lafs)));
    box.add(newField("PrefCatalog", "PrefCatalogTooltip", text("catalog")));
    box.add(newField("PrefDocspecs", "PrefDocspecsTooltip", text("docspecs")));
    box.add(newField("PrefScriptBase", "PrefScriptBaseTooltip", text("scriptbase")));
    box.add(newField("PrefImageBase", "PrefImageBaseTooltip", text("imagebase")));

    JButton ok = new JButton("OK");
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        apply();
        dispose();
      }
    });
    JButton cancel = new JButton(messages.getString("Cancel"));
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    JPanel south = new JPanel();
    south.add(new JLabel(messages.getString("RestartNeeded")));
    south.add(ok);
    south.add(cancel);

    JScrollPane scroll = new JScrollPane(box);
    scroll.setPreferredSize(new Dimension(520, 480));
    getContentPane().add(scroll, BorderLayout.CENTER);
    getContentPane().add(south, BorderLayout.SOUTH);
    // Enter in the dialog presses OK, which applies the changes.
    getRootPane().setDefaultButton(ok);
    pack();
    setLocationRelativeTo(owner);
  }

  private JComponent field(String key, JComboBox combo) {
    // The prototype sets the combo's width, so a long font or class name does not widen the row.
    combo.setPrototypeDisplayValue("MMMMMMMMMMMMMMM");
    combo.setSelectedItem(TextManager.getProperty(key, ""));
    fields.put(key, combo);
    return combo;
  }

  private JTextField text(String key) {
    JTextField field = new JTextField(TextManager.getProperty(key, ""), 15);
    fields.put(key, field);
    return field;
  }

  private JComponent check(String key) {
    JCheckBox box = new JCheckBox();
    // The checkbox starts from testProperty, the property read as on or off, rather than from its
    // raw string.
    box.setSelected(TextManager.testProperty(key));
    fields.put(key, box);
    return box;
  }

  /**
   * A #rrggbb field with a button that opens a colour chooser.
   */
  private JComponent color(final String key) {
    // The text field is registered under the key, so apply reads a colour like any other text
    // field.
    final JTextField field = text(key);
    JButton choose = new JButton(TextManager.getMessages().getString("Choose"));
    choose.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        Color c = JColorChooser.showDialog(PropertiesEditor.this, null,
                                           ContentRenderPane.getColor(key));
        if (c != null)
          field.setText(String.format("#%06x", Integer.valueOf(c.getRGB() & 0xffffff)));
      }
    });
    Box both = Box.createHorizontalBox();
    both.add(field);
    both.add(choose);
    return both;
  }

  /**
   * Stores the changed values, saves them and redraws every window with them.
   */
  void apply() {
    boolean changed = false;
    for (Iterator i = fields.entrySet().iterator(); i.hasNext();) {
      Map.Entry e = (Map.Entry) i.next();
      String key = (String) e.getKey();
      Object f = e.getValue();
      // A missing property reads as "", so an empty text field over an unset key counts as
      // unchanged.
      String value, old = TextManager.getProperty(key, "");
      if (f instanceof JTextField)
        value = ((JTextField) f).getText().trim();
      else if (f instanceof JCheckBox) {
        value = ((JCheckBox) f).isSelected() ? "on" : "off";
        // Both sides are reduced to on or off through testProperty, so a change is detected only
        // when the truth value flips, not when the stored spelling differs.
        old = TextManager.testProperty(key) ? "on" : "off";
      } else
        value = String.valueOf(((JComboBox) f).getSelectedItem());
      if (value.equals(old))
        continue;
      TextManager.setProperty(key, value);
      changed = true;
      // A new font size replaces each window's own.
      if (key.equals("fontsize"))
        for (Iterator w = ArborApplication.windows().iterator(); w.hasNext();)
          ((ArborApplication) w.next()).fontSize = TextManager.getProperty("fontsize", 12);
    }
    // When nothing changed, nothing is saved or redrawn.
    if (!changed)
      return;
    TextManager.saveProperties();
    // The properties were just saved, so they are marked clean.
    TextManager.setPropsDirty(false);
    TextManager.redrawTrees();
    for (Iterator w = ArborApplication.windows().iterator(); w.hasNext();)
      ((ArborApplication) w.next()).getArborPanel().forceRedraw();
    TermManager.rebuildMenus();
  }

  /**
   * One row: a fixed-size label next to the field, both with the tooltip.
   */
  public static JComponent newField(String labelKey, String tooltipKey, JComponent field) {
    ResourceBundle messages = TextManager.getMessages();
    return row(messages.getString(labelKey), messages.getString(tooltipKey), field);
  }

  private static JComponent row(String label, String tip, JComponent field) {
    JPanel row = new JPanel();
    row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
    // Every label is 150 by 25 whatever its text, which keeps the fields of all rows in one
    // column.
    JLabel l = new FixedSizeLabel(label, 150, 25);
    l.setToolTipText(tip);
    field.setToolTipText(tip);
    row.add(l);
    row.add(field);
    // Rows in the vertical box share left alignment, so they line up on the left edge instead of
    // centring.
    row.setAlignmentX(LEFT_ALIGNMENT);
    return row;
  }

  /**
   * Preferred, minimum and maximum sizes are all equal, so BoxLayout neither stretches nor shrinks
   * the panel.
   */
  public static class FixedSizePanel extends JPanel {
    public FixedSizePanel(int w, int h) {
      Dimension d = new Dimension(w, h);
      setPreferredSize(d);
      setMinimumSize(d);
      setMaximumSize(d);
    }
  }

  public static class FixedSizeLabel extends JLabel {
    public FixedSizeLabel(String text, int w, int h) {
      super(text);
      Dimension d = new Dimension(w, h);
      setPreferredSize(d);
      setMinimumSize(d);
      setMaximumSize(d);
    }
  }
}
