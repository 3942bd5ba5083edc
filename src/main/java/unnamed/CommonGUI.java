/*
 * Static Swing helpers share one set of static state: the working directory, a reusable URL
 * chooser with its history, a catalog entry form and the user ID. getURL shows a dialog with a URL
 * history box and a button that runs filePicker. filePicker can register the highlighted file
 * through addFileToCatalog, which reads metadata from XML files or asks for it in a form. URL
 * history is loaded from properties when the chooser is first built and written back by
 * saveURLHistory. Error dialogs format resource messages, and getUserID prompts for a login the
 * first time it is asked.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 *  Static methods for various common GUI operations. These are mostly
 *  operations involving file choosers, catalog entry boxes, and error
 *  dialog boxes.
 */

public class CommonGUI {
	/**
	 * Created by the first getURL call and reused afterwards, so its history lasts across dialogs;
	 * while null, addURLtoOpenHistory and saveURLHistory do nothing.
	 */
	private static QChooser urlChooser;
	/**
	 * Dialog of the most recent getURL call; the button and chooser listeners close it through
	 * this field rather than a local.
	 */
	private static JDialog dialog;

	/**
	 * Starting directory for every chooser; null until storeCWD or getDefaultNamedDirectory
	 * assigns it.
	 */
	private static File workingDir;

	/**
	 * Cached by doLogin; getUserID prompts only while this is null.
	 */
	private static String userID;
	/**
	 * Set by getURL's Cancel button and cleared before each dialog is shown.
	 */
	private static boolean canceled;

	/**
	 * Built once by initAddCatalogEntryWidgets, so the text typed for the previous entry is still
	 * there when the form reappears.
	 */
	private static Box catalogEntryBox;
	private static JTextField catalogLocator, catalogAuthor, catalogTitle;
	private static JComboBox<String> catalogType;

	/**
	 * Directory names meant for the defaultDir argument of getDefaultNamedDirectory.
	 */
	public static final String DIR_TEXTS = "texts";
	public static final String DIR_MORPH = "morphology";
	public static final String DIR_MAPPINGS = "matching";

	/**
	 * A new chooser per call, opened in workingDir; a null workingDir leaves the chooser at its
	 * own default directory.
	 */
	public static JFileChooser getFileChooser() {
		return new JFileChooser (workingDir);
	}

    /**
     * Sets the current working directory.
     */
	public static void storeCWD(File cwd) {
		// Also persisted as the "cwd" property; passing null clears the field but leaves the
		// stored property as it was.
		workingDir = cwd;
		if (cwd != null)
			TextManager.setProperty("cwd", cwd.getAbsolutePath());
	}

	/**
	 *  Looks for a directory with the given name (i.e. texts, morphology, matching)
	 *  in the working directory and then in its parent.
	 *
	 *@param  s  the directory name asked for
	 *@return the corresponding directory found, or null
	 *
	 */
	public static File getDefaultNamedDirectory(String s) {
		// The replacement is stored in the field, so later choosers start from it too.
		if (workingDir == null) {
			workingDir = new File("");
		}

		if (s != null) {
			// Tries the name inside workingDir first, e.g. working directory /data/proj and s
			// "texts" gives /data/proj/texts.
			File test = new File(workingDir, s);
			if (test.exists() && test.isDirectory())
				return test;

			// Then the sibling in the parent, /data/texts in that example.
			test = new File(workingDir.getParent(), s);
			if (test.exists() && test.isDirectory())
				return test;
		}
		// Also reached when s is null or neither candidate is an existing directory.
		return null;
	}

	/**
	 * Shows a modal open dialog filtered to one extension, starting in the named default directory
	 * when one is found, and returns the chosen file as a URL, or null on cancel.
	 */
	protected static URL filePicker(String title, String extension,
			String desc, boolean allowCatAdd,
			final ArborPanel panel, String defaultDir) {
		final JFileChooser chooser = getFileChooser ();
		ExtensionFileFilter filter = new ExtensionFileFilter();
		filter.addExtension(extension);
		filter.setDescription(desc);
		chooser.addChoosableFileFilter (filter);
		chooser.setDialogTitle (title);

		File d = getDefaultNamedDirectory(defaultDir);
		if (d != null) {
			chooser.setCurrentDirectory(d);
		}

		// The accessory button registers the highlighted file in the catalog while the chooser
		// stays open.
		if (allowCatAdd) {
			JPanel accessories = new JPanel();
			final JButton button =
					new JButton(TextManager.getMessages().getString(
							"AddToCatalogButton"));
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					addFileToCatalog(chooser.getSelectedFile(), panel);
				}
			});
			// Starts disabled; the listener below enables it only while the selection is a
			// readable regular file, so the button never passes a directory.
			button.setEnabled(false);
			accessories.add(button);

			chooser.setAccessory(accessories);

			PropertyChangeListener pcl = new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent pce) {
					File f = chooser.getSelectedFile();

					button.setEnabled(f != null && f.isFile() && f.canRead());
				}
			};

			chooser.addPropertyChangeListener(
					JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, pcl);
		}

		int res = chooser.showOpenDialog(null);
		if (res == JFileChooser.CANCEL_OPTION)
			return null;

		// Remembered so the next chooser opens in the folder the user last browsed.
		storeCWD(chooser.getCurrentDirectory());

		try {
			// A conversion failure returns null, the same result as cancelling.
			return (chooser.getSelectedFile().toURL());
		} catch (MalformedURLException e) {
			return null;
		}

	}

	/**
	 * Adds one catalog entry for the file; XML files supply their own metadata, other files get it
	 * from a form.
	 */
	protected static void addFileToCatalog(File file, ArborPanel panel) {
		URL url = null;
		String addLocator;
		String addAuthor;
		String addTitle;
		String addType;

		try {
			url = file.toURL();
		} catch (MalformedURLException e) {
			return;
		}

		// Parsed into a LinkedText whose locator, author and title fill the entry, typed as
		// "text".
		if (url.toString().endsWith(".xml")) {
			// The wait cursor is restored in the finally block on every path, including the early
			// return after a parse error.
			panel.setCursor(
					Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			XMLParseErrorHandler err = new XMLParseErrorHandler();
			Document addDoc = null;

			// Installed before parsing so that, after a SAXException, the detail can be read from
			// the handler.
			DOMParserWrapper.setErrorHandler(err);
			try {
				addDoc =
						DOMParserWrapper.parseDocument(url,
								panel.getArborAgent());

				LinkedText text = new LinkedText(panel, addDoc, url);

				addLocator = text.getLocator();
				addAuthor = text.getAuthor();
				addTitle = text.getTitle();
				addType = "text";
			} catch (Exception e) {
				String msg;

				// SAX errors report the handler's last recorded message; any other exception
				// reports its toString.
				if (e instanceof SAXException)
					msg = err.getLastError();
				else
					msg = e.toString();

				errorDialog("FailedGenericParse", new Object[] {msg});

				return;
			} finally {
				panel.setCursor(Cursor.getDefaultCursor());
			}
		} else {
			if (catalogEntryBox == null)
				initAddCatalogEntryWidgets();

			int res =
					JOptionPane.showOptionDialog(null, new Object[] {catalogEntryBox},
							TextManager.getMessages().getString(
									"AddCatalogEntry"),
							JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, null, null,
							null);

			// Cancel or closing the form adds nothing.
			if (res != JOptionPane.OK_OPTION)
				return;

			addLocator = catalogLocator.getText();
			// The locator is required; author and title may be empty.
			if (addLocator.equals("")) {
				errorDialog("NoLocatorError", null);
				return;
			}

			addAuthor = catalogAuthor.getText();
			addTitle = catalogTitle.getText();
			addType = (String) catalogType.getSelectedItem();

		}

		Catalog catalog = DOMParserWrapper.getCatalog();
		// The entry maps the locator to the file's URL; a success message appears only when add
		// returns true, and false shows nothing here.
		if (catalog.add(addLocator, url.toExternalForm(), addType, addAuthor,
				addTitle, panel.getArborAgent())) {
			ResourceBundle messages = TextManager.getMessages();
			String msg = messages.getString("SuccessfulCatalogAdd");

			JOptionPane.showMessageDialog(null, msg, messages
					.getString("Catalog"), JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 *  Creates the add entry box.
	 */
	public static void initAddCatalogEntryWidgets() {
		// Each call replaces every widget, so values typed into earlier ones are dropped.
		catalogEntryBox = Box.createVerticalBox();

		catalogLocator = new JTextField(35);
		catalogAuthor = new JTextField(35);
		catalogTitle = new JTextField(35);
		// Fixed set of types for manual entries; the XML path always uses "text".
		catalogType = new JComboBox<String>(new String[]
				{"image", "text", "other"});

		catalogEntryBox.add(PropertiesEditor.newField("CatalogLocator",
				"CatalogLocatorTooltip", catalogLocator));
		catalogEntryBox.add(PropertiesEditor.newField("CatalogAuthor",
				"CatalogAuthorTooltip", catalogAuthor));
		catalogEntryBox.add(PropertiesEditor.newField("CatalogTitle",
				"CatalogTitleTooltip", catalogTitle));
		catalogEntryBox.add(PropertiesEditor.newField("CatalogType",
				"CatalogTypeTooltip", catalogType));
	}

	/**
	 *  Gets a URL from the user. First, a dialog box appears that allows
	 *  the user to choose between entering in a URL directly, or going to
	 *  the file chooser and picking a local file. If a URL was entered,
	 *  we check for validity. Otherwise, the file picker starts up. If
	 *  <code>allowCatAdd</code> is true, then the file chooser will include
	 *  an "add to catalog" button.
	 *
	 *@param  title        title for the dialog
	 *@param  extension    file suffix for the chooser
	 *@param  desc         file description for the chooser
	 *@param  allowCatAdd  allow the add-to-catalog button?
	 *@return a URL, or null on any error
	 */
	public static URL getURL(final String title, final String extension,
			final String desc, final String defaultDir,
			JComponent accessory, boolean allowCatAdd,
			final ArborPanel panel) {

		// First use builds the chooser sized to SAVED_URLS and loads the persisted history.
		if (urlChooser == null) {
			urlChooser = new QChooser(SAVED_URLS, true);
			KeyboardHandler.registerCaretListeners(urlChooser.getTextComponent());
			restoreSavedURLs();
		}

		JPanel urlInputHolder = new PropertiesEditor.FixedSizePanel(350, 25);
		urlInputHolder.setLayout(new BorderLayout());
		urlInputHolder.add(urlChooser, "Center");

		final JButton pickLocal =
				new JButton(TextManager.getMessages().getString("PickLocal"));

		JPanel inputPanel = new JPanel();

		inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.X_AXIS));
		inputPanel.add(new JLabel("URL: "));
		inputPanel.add(urlInputHolder);
		inputPanel.add(Box.createHorizontalStrut(10));
		inputPanel.add(pickLocal);

		JPanel mainPanel = new JPanel();

		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		if (accessory != null) {
			mainPanel.add(accessory);
			mainPanel.add(Box.createVerticalStrut(10));
		}

		mainPanel.add(inputPanel);

		Object[] widgets = new Object[] {mainPanel};

		// OK only closes the dialog, leaving canceled false; Cancel also sets canceled so the
		// result is null.
		final JButton buttonOK = new JButton ("OK");
		buttonOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				dialog.dispose();
			}
		});
		JButton buttonCancel = new JButton ("Cancel");
		buttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				dialog.dispose();
				canceled = true;
			}
		});
		Object[] buttons = new Object[] {buttonOK, buttonCancel};

		// Reset here because the static flag would otherwise keep the previous call's cancel.
		canceled = false;
		final JOptionPane pane = new JOptionPane (widgets,
				JOptionPane.PLAIN_MESSAGE,
				JOptionPane.DEFAULT_OPTION,
				null,
				buttons);

		// Assigned before any listener can fire, since each of them disposes through the field.
		dialog = pane.createDialog(panel, title);

		// A picked file is put into the chooser and OK is clicked, so the rest of the flow reads
		// it like a typed URL.
		pickLocal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				URL picked = filePicker(title, extension, desc, allowCatAdd,
										panel, defaultDir);

				if (picked == null)
					return;
				urlChooser.getModel().setSelectedItem(picked.toString());
				buttonOK.doClick();
			}
		});

		// Listeners from earlier calls are cleared so they do not pile up on the shared chooser.
		urlChooser.removeAllActionListeners();
		urlChooser.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Closes the dialog only when isEnergized reports true; other action events leave
				// it open.
				if (urlChooser.isEnergized())

					dialog.dispose();
			}
		});

		dialog.pack();
		// Blocks until one of the listeners disposes the modal dialog.
		dialog.setVisible(true);
		
		dialog.dispose();

		if (canceled)
			return null;

		// A null value or an Integer equal to CANCEL_OPTION or CLOSED_OPTION gives null; any other
		// value goes on to read the chooser's text.
		Object retValue = pane.getValue();
		if (retValue instanceof Integer) {
			int ret = ((Integer) pane.getValue()).intValue();
			if (ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION) {
				return null;
			}
		} else if (retValue==null) {
			return null;
		}

		try {
			String loc = urlChooser.getSelectedItem().toString();
			URL url = null;
			if (loc.startsWith("arboreal:")) {
				url = new URL("http://arboreal/"+loc);
				urlChooser.addToHistory(loc);
				System.out.println("MAGIC "+url.toExternalForm());
			} else {
				url = new URL(loc);
				// Any other text must parse as a URL; its external form goes into history, and a
				// malformed one shows an error and returns null.
				urlChooser.addToHistory(url.toExternalForm());
			}
			return url;
		} catch (MalformedURLException e) {
			errorDialog("InvalidURLError", null);
		}
		return null;
	}

	/**
	 * Shorthand with no default directory, accessory, catalog button or parent panel.
	 */
	public static URL getURL(String title, String extension, String desc) {
		return getURL(title, extension, desc, null, null, false, null);
	}

	public static URL getURL(String title, String extension, String desc,
			String defaultDir) {
		return getURL(title, extension, desc, defaultDir, null, false, null);
	}

	/**
	 * Does nothing before the first getURL call has created the chooser.
	 */
	public static void addURLtoOpenHistory(URL url) {
		if (urlChooser == null)
			return;
		urlChooser.addToHistory(url.toExternalForm());
	}

	private static void restoreSavedURLs() {
		// Loads history.url19 down to history.url0, the reverse of the order saveURLHistory writes
		// them; empty or missing keys are skipped.
		for (int i = SAVED_URLS - 1; i >= 0; --i) {
			String url =
					TextManager.getProperty("history.url" + i,
							"");

			if (url.length() > 0)
				urlChooser.addToHistory(url);
		}
	}

	public static final int SAVED_URLS = 20;

	public static void saveURLHistory() {
		if (urlChooser == null)
			return;

		// Counted only for non-empty entries, so written keys run without gaps from history.url0;
		// keys above the last written index keep their old values.
		int count = 0;
		for (Iterator i = urlChooser.getQueue().iterator(); i.hasNext(); ) {
			String s = (String) i.next();
			if (s == null || s.equals(""))
				continue;

			TextManager.setProperty("history.url" +
					(count++), s);
		}
		// Only marks the properties as changed; writing them out is left to TextManager.
		TextManager.setPropsDirty(true);
	}

	/**
	 *  Pop an error dialog up with a message made up of the options, and
	 *  with its icon and title set approximately.
	 *
	 *@param  messageID  message label resource
	 *@param  args       arguments passed to a <code>java.text.Format</code>
	 *@param  parent     parent component of the dialog
	 */
	public static void errorDialogP(String messageID, Object[] args, Component parent) {
		// With args the resource is a MessageFormat pattern, e.g. "Cannot open {0}" with {"a.xml"}
		// gives "Cannot open a.xml"; if lookup or formatting throws, the exception's message is
		// shown instead.
		String message;
		try {
			if (args != null) {
				MessageFormat mf = new MessageFormat(TextManager.getMessages().getString(messageID));
				message = mf.format(args);
			} else 
				message = TextManager.getMessages().getString(messageID);
		} catch (Exception e) {
			System.err.println(e);
			message = e.getMessage();
		}
		// The title is the literal "Error", not a resource.
		JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public static void errorDialog(String messageID, Object[] args) {
		errorDialogP(messageID, args, null);
	}
	/**
	 * Shows the text as given, without a resource lookup.
	 */
	public static void errorDialogP(String message, Component parent) {
		JOptionPane.showMessageDialog(parent, message, "Error", JOptionPane.ERROR_MESSAGE);
	}
	public static void errorDialog(String message) {
		errorDialogP(message, null);
	}

	/**
	 * True only for Yes; No or closing the dialog gives false.
	 */
	public static boolean confirmOverwrite(Component parent) {
		ResourceBundle messages = TextManager.getMessages();
		String message = messages.getString("ConfirmOverwrite");

		int res =
				JOptionPane.showConfirmDialog(
						parent, message, messages.getString("Warning"),
										JOptionPane.YES_NO_OPTION,
										JOptionPane.WARNING_MESSAGE);

		if (res == JOptionPane.YES_OPTION)
			return true;
		else
			return false;

	}

	/**
	 * Modal login prompt that cannot be closed from the window frame; OK is enabled only while the
	 * name field is non-empty.
	 */
	public static void doLogin() {
		String message = TextManager.getMessages().getString("UserIDPrompt");

		final JTextField name = new JTextField();
		final JButton ok = new JButton("OK");

		ok.setEnabled(false);

		JOptionPane login =
				new JOptionPane(new Object[] {message, name},
								JOptionPane.PLAIN_MESSAGE,
								JOptionPane.DEFAULT_OPTION,
								null,
								new Object[] {ok});
		final JDialog dialog = login.createDialog(null, "Login");

		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// Closing the window just shows the dialog again.
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				name.requestFocus();
				dialog.setVisible(true);
			}
		});

		// Enter also closes the dialog, even with an empty field; userID then becomes empty rather
		// than null, and getUserID stops prompting.
		name.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dialog.dispose();
				name.removeActionListener(this);
			}
		});
		name.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent de) {
				ok.setEnabled(name.getText().length() > 0);
			}

			public void changedUpdate(DocumentEvent de) { }

			public void removeUpdate(DocumentEvent de) {
				ok.setEnabled(name.getText().length() > 0);
			}
		});
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				dialog.dispose();
				ok.removeActionListener(this);
			}
		});

		name.requestFocus();
		dialog.setVisible(true);

		// Read after the modal dialog returns.
		userID = name.getText();
	}

	/**
	 * Prompts on the first call only, while userID is still null.
	 */
	public static String getUserID() {
		if (userID == null)
			doLogin();

		return userID;
	}
}
