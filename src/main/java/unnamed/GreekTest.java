/*
 * Opens a small Swing window for trying the GreekLex lexer: pressing Enter in the bottom field
 * feeds its text plus a newline to a new lexer, appends every character it returns to the text
 * area, then clears the field. Closing the window ends the program.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.StringReader;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class GreekTest extends JFrame {
  public GreekTest() {
    super("GreekTest");
    setSize(300, 400);
    final JTextArea area = new JTextArea();
    area.setFont(new Font("ArialUnicodeMS", Font.PLAIN, 24));
    final JTextField field = new JTextField();
    Container c = getContentPane();
    c.add(new JScrollPane(area), BorderLayout.CENTER);
    c.add(field, BorderLayout.SOUTH);
    setVisible(true);
    field.requestFocus();
    field.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        	StringReader test = new StringReader(field.getText() + "\n");
        	GreekLex lexer = new GreekLex(test);
        	StringBuffer buf = new StringBuffer();

		// Starts non-null so the loop runs; it ends only when yylex returns null. An exception is
		// printed and yylex is called again.
		Character c = new Character ((char)0);
		while (c != null) {
	        	try
			{
				c = lexer.yylex();
				if (c != null)
					buf.append(c);
			} catch (IOException e)
			{
				System.err.println(e);
			} catch (LexException e)
			{
				System.err.println(e);
			}
		}
	    area.append(buf.toString());
	    field.setText("");
      }
    });

    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        System.exit(0);
      }
    });
  }

  public static void main(String[] argv) {
    new GreekTest();
  }
}
