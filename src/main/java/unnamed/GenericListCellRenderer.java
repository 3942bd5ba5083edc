/*
 * Renders each list entry as a new opaque JLabel in a fixed font, its text passed through the
 * current language's filter and null shown as empty; a selected entry takes the "colors.find"
 * color as background. setLanguage must be called before a non-null value is painted, since lang
 * is only set there.
 */
package unnamed;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class GenericListCellRenderer implements ListCellRenderer
{
	protected String langID;
	protected Language lang;
	protected final Font labelFont;

	public GenericListCellRenderer (Font labelFont)
	{
		this.labelFont = labelFont;
	}

	public Component getListCellRendererComponent (JList list,
						       Object value,
						       int index,
						       boolean isSelected,
						       boolean cellHasFocus)
	{
		String s = (value != null ? lang.filter(value.toString()) : "");
		JLabel label = new JLabel (s);
		label.setOpaque(true);
		label.setFont (labelFont);
		if (isSelected) {
			label.setBackground
				(ContentRenderPane.getColor("colors.find"));
			label.setForeground(list.getSelectionForeground());
		} else {
			label.setBackground(list.getBackground());
			label.setForeground(list.getForeground());
		}
		label.setEnabled(list.isEnabled());
		return label;
	}

	public void setLanguage (String langID)
	{
		this.langID = langID;
		lang = LanguageManager.getLanguageByID (langID);
	}
}
