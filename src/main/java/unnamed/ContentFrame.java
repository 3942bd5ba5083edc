package unnamed;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.tree.TreePath;

import org.w3c.dom.Node;

/**
 * Class <code>ContentFrame</code> is a frame that contains a <code>ContentRenderPane</code>
 * (the JTextPane in which XML documents are rendered).
 *
 */
public class ContentFrame extends ArborFrame implements ContentUpdateListener, ActionListener {

	private WindowManager windowManager;
	private ContentOwner owner;
	private ContentRenderPane content;
	private JMenuBar theMenuBar;
	private JMenuItem undo;
	private JMenuItem commit;
	private WindowAdapter wa;
	private ComponentOrientation orientation;
	private boolean shareMorph;

	/**
	 * Static, but reloaded by every constructor.
	 */
	private static ResourceBundle messages;
	/**
	 * The shortcut key mask, a constant defined to take the respective value
	 * depending on the platform the program is running on 
	 */
	static final int shortcutMask = ArborApplication.shortcutMask;

	public ContentFrame(WindowManager wm, String title, ContentOwner o, boolean share, String xml) {
		super(title);
		windowManager = wm;
		// Registered before the menus are built, so the window menu built below already includes
		// this frame.
		wm.addWindow(this);		// register the new XML content frame with its window manager
		owner = o;
		shareMorph = share;
		messages = ResourceBundle.getBundle ("Message");

		// When shared, the pane uses the owner's morphology, and dispose leaves it alone.
		if (share) {
			MorphologyTool morph = owner.getContent().getMorphology();
			content = new ContentRenderPane(owner, xml, false, false, morph, true);
		} else {
			content = new ContentRenderPane(owner, xml, false, false);
		}

		Language l = LanguageManager.getLanguageByID(owner.getLanguage());
		orientation = l.getOrientation();
		setComponentOrientation(orientation);
		content.setComponentOrientation(orientation);
		content.setStyleContext (content.defineStyles ());

		setSize(800,500);
		getContentPane().setLayout(new BorderLayout());
		JScrollPane scrollPane = new JScrollPane(content);
		scrollPane.setComponentOrientation(orientation);
		getContentPane().add(scrollPane, "Center");

		// Text owners get this pane and are registered so that term instances are rebuilt. They
		// are unregistered when the window closes.
		if (owner instanceof LinkedText) {
			((LinkedText) owner).setContent (content);
			TextManager.register (owner);
			TermManager.rebuildInstanceMap();
		}
		ContentFrame frame = this;
		// Kept so close() can run the same steps as a user closing the window.
		addWindowListener(wa=new WindowAdapter() {
				@Override
				public void windowClosing (WindowEvent we) {
					if (owner instanceof LinkedText) {
						TextManager.unregister (owner);
					}
					// Removes itself so these steps run at most once per frame.
					frame.removeWindowListener(this);
					// unregister the frame and free up resources
					windowManager.freeMenuResources(theMenuBar);
					windowManager.removeWindow(frame);
				}
			});

		buildMenus(wm);

		setVisible(true);
	}

	public ContentFrame(WindowManager wm, String title, ContentOwner o, boolean share) {
		this(wm, title, o, share, o.getXMLFilename());
	}

	/**
	 * Wraps an existing pane. No morphology sharing is recorded, so dispose disposes the pane's
	 * morphology, and the owner is not registered with TextManager.
	 */
	public ContentFrame(WindowManager wm, String title, ContentOwner o, ContentRenderPane content) {
		super(title);
		windowManager = wm;
		wm.addWindow(this);		// register the new XML content frame with its window manager
		owner = o;
		messages = ResourceBundle.getBundle ("Message");

		setSize(800,500);
		getContentPane().setLayout(new BorderLayout());
		this.content = content;
		orientation = content.getComponentOrientation();
		JScrollPane scrollPane = new JScrollPane(content);
		scrollPane.setComponentOrientation(orientation);
		getContentPane().add(scrollPane, "Center");

		ContentFrame frame = this;
		addWindowListener(wa=new WindowAdapter() {
				@Override
				public void windowClosing (WindowEvent we) {
					frame.removeWindowListener(this);
					// unregister the frame and free up resources
					windowManager.freeMenuResources(theMenuBar);
					windowManager.removeWindow(frame);
				}
			});

		buildMenus(wm);

		setVisible(true);
	}

	private void buildMenus(WindowManager wm) {
		theMenuBar = new JMenuBar();
		// Edit Menu
		JMenu editMenu = ArborApplication.newMenu("Edit");
		editMenu.add( undo = newMenuItem("E_undo", KeyStroke.getKeyStroke(KeyEvent.VK_Z, shortcutMask)));
		editMenu.add( commit = newMenuItem("E_commit", KeyStroke.getKeyStroke(KeyEvent.VK_Y, shortcutMask)));
		// Both stay disabled until a content update reports an edit.
		undo.setEnabled(false);
		commit.setEnabled(false);
		theMenuBar.add(editMenu);
		theMenuBar.add(wm.getWindowMenu(theMenuBar, 1));
		// put the MenuBar in the frame
		setJMenuBar(theMenuBar);
	}

	/**
	 * Creates custom <code>JMenuItem</code>s that allow keyboard shortcuts
	 * to be mapped to menu actions. 
	 *
	 * @param command the name of the menu action and its <code>ActionCommand</code> to be used in the <code>actionPerformed</code> method 
	 * @param accelerator the associated keystroke
	 * @return the new <code>JMenuItem</code>
	 */
	private JMenuItem newMenuItem(String command, KeyStroke accelerator){
		JMenuItem menuItem = new JMenuItem(messages.getString(command));
		menuItem.setActionCommand(command);
		menuItem.addActionListener(this);
		menuItem.setAccelerator(accelerator);
		return menuItem;
	}

	public ContentRenderPane getContent() {
		return content;
	}

	/**
	 *  Given an array of <code>TreePath</code> instances, the content attribute is being re-<b>rendered</b>
	 *  indicating highlighting the current path element (the last element) which is considered the selected node
	 *
	 *@param  paths array of <code>TreePath</code> instances
	 *
	 */	
	public void render (TreePath [] paths) {
		if (paths == null)
			return;
		content.render(paths, true);
	}
	/**
	 *  Given an array of <code>Node</code> instances, the content attribute is being re-<b>rendered</b>
	 *  indicating highlighting the current path element (the last element) which is considered the selected node
	 *
	 *@param  paths array of <code>Node</code> instances
	 *
	 */
	public void render (Node [] paths) {
		if (paths == null)
			return;
		content.render(paths, true);
	}

	/**
	 *  The way changes in the <code>ContentRenderPane </code>are handled
	 *
	 *@param  evt   the event reflecting the current update to be repercussed
	 */
	public void contentUpdated(ContentUpdateEvent evt) {
		// Ids not listed here are ignored.
		switch(evt.id) {
		case ContentUpdateEvent.NEW_HIGHLIGHTS:
			content.zapTermHighlights();
			content.paintHighlights(false);
			break;
		case ContentUpdateEvent.NEW_COLORS:
			content.repaintHighlights();
			break;
		case ContentUpdateEvent.CONTENT_CHANGED:
			content.rerenderIfNeeded();
			break;
		case ContentUpdateEvent.CONTENT_BEING_EDITED:
			// content was edited: allow undo and commit
			undo.setEnabled(true);
			commit.setEnabled(true);
			break;
		case ContentUpdateEvent.CONTENT_FINISHED_EDIT:
			// After a commit or undo, undo stays available only while the owner still holds an
			// undo state.
			undo.setEnabled(owner.getUndoState() != null);
			commit.setEnabled(false);
			break;
		case ContentUpdateEvent.CONTENT_NODES_REMAPPED:
			content.remapNodes();
			break;
		}
	}
	public ContentFrame getContentFrame() {
		return this;
	}

	public ContentOwner getContentOwner() {
		return owner;
	}

	public void close() {
		wa.windowClosing(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	/**
	 * Invoked when an action occurs, i.e. a <code>JMenuItem</code> is selected
	 */
	public void actionPerformed(ActionEvent ae) {
		String command = ae.getActionCommand();
		if (command.equals("E_undo")) {
			content.undoEdit();
		} else if (command.equals("E_commit")) {
			content.saveEdits();
		}
	}

	@Override
	public void dispose() {
		theMenuBar = null;
		setJMenuBar(null);

		Container parent = content.getParent();
		parent.removeAll();
		if (parent instanceof ComponentListener) {
			content.removeComponentListener((ComponentListener) parent);
		}

		// Only a morphology created for this frame is disposed; a shared one belongs to the owner.
		if (!shareMorph) {
			MorphologyTool morph = content.getMorphology();
			if (morph != null) {
				morph.dispose();
			}
		}
		content.cleanup();
		// After this the frame holds no pane, so it cannot render or take edits.
		content = null;
		super.dispose();
	}
}
