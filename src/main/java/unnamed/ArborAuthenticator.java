package unnamed;

import java.awt.GridLayout;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Keeps the last username and password per request prompt, so a repeated request for the same
 * prompt is answered without a dialog.
 */
class ArborAuthenticator extends Authenticator {

  private String cachedUsername = null;
  private String cachedRealm    = null;
  private char[] cachedPassword = null;

  protected PasswordAuthentication getPasswordAuthentication() {
    String realm = getRequestingPrompt();

    // If this is an attempt to reconnect to the same realm, 
    // we retry using the same credentials and spare the user
    // from typing it in again.
    if (   (cachedRealm != null && realm != null 
            && realm.equals(cachedRealm))
        && (cachedUsername != null && cachedPassword != null)
       ) {
      // The cache is used only when the prompt matches and both username and password are set.
      return new PasswordAuthentication(cachedUsername,cachedPassword);
    }
    JPanel panel = new JPanel();
    JTextField username = new JTextField();
    JPasswordField password = new JPasswordField();
    panel.setLayout(new GridLayout(2,2,15,5));
    JLabel usernameLabel = new JLabel("Username");
    JLabel passwordLabel = new JLabel("Password");
    panel.add(usernameLabel);
    panel.add(passwordLabel);
    panel.add(username);
    panel.add(password);
    // PLAIN_MESSAGE: the dialog shows no icon.
    int res = JOptionPane.showOptionDialog(null, new Object[] { panel },
                                           this.getRequestingPrompt(),
                                           JOptionPane.OK_CANCEL_OPTION,
                                           JOptionPane.PLAIN_MESSAGE,
                                           null,
                                           null,
                                           null);

    // Cancel, or a dialog closed without OK, gives no credentials for this request.
    if (res != JOptionPane.OK_OPTION) {
      return null;
    } else {
      cachedUsername = username.getText();
      cachedPassword = password.getPassword();
      // The prompt is cached together with the credentials, so a later request for a different
      // prompt opens the dialog again.
      cachedRealm    = getRequestingPrompt();
      return new PasswordAuthentication(cachedUsername,cachedPassword);
    }
  }
}
