/*
 * Shows a window where each line typed into the bottom field and confirmed with Enter is run
 * through ArabicLex, the tokens it returns are joined and appended to the large-font text area
 * above, and closing the window exits the JVM.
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

public class ArabicTest extends JFrame {
  public ArabicTest() {
    super("ArabicTest");
    setSize(300,400);
    JTextArea area = new JTextArea();
    area.setFont(new Font("LucidaSans",Font.PLAIN,48));
    JTextField field = new JTextField();
    Container content = getContentPane();
    content.add(new JScrollPane(area),BorderLayout.CENTER);
    content.add(field,BorderLayout.SOUTH);
    setVisible(true);
    field.requestFocus();
    field.addActionListener(new ActionListener() {
	public void actionPerformed(ActionEvent ae) {
	  StringReader test = new StringReader(field.getText()+"\n");
	  ArabicLex lexer = new ArabicLex(test);
	  StringBuffer buf = new StringBuffer();
	  String c = "";
	  // c starts non-null, so the loop runs at least once; it ends when yylex returns null, and a
	  // failed call only prints the error.
	  while (c != null) {
	    try {
	      if ((c=lexer.yylex()) != null)
		buf.append(c);
	    } catch (IOException e) {
	      System.err.println(e);
	    } catch (LexException e) {
	      System.err.println(e);
	    }
	  }
	  // The joined tokens go into the area in one append, and the field is emptied for the next
	  // line.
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
    
  public static void main(String argv[]) {
    new ArabicTest();
  }
}
