package unnamed;

import java.awt.Color;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.io.Reader;

import javax.swing.text.Caret;

/**
 * Lets text/xml, uri-list or x-url data be dropped into a ContentRenderPane, which takes it
 * through dropInLinks. A drag is only acceptable while the caret under the pointer is in text.
 */
public class ContentPaneDropTarget implements DropTargetListener {
	
	// The drop target's display component, the ContentRenderPane itself.
	protected ContentRenderPane content;
	
	// The AWT drop target.	 Links to, and listens to, the above component.
	protected DropTarget target;

	// true if the type of the drag is acceptable for dropping links.
	protected boolean typeOK;
	
	// true if the last drop was completed successfully.
    protected boolean wasAccepted;

	// The MIME types we'll accept, from most to least desirable.
	public static final String[] mimeTypes = { 
	    "text/xml",
		"text/uri-list",
		"application/x-url"
    }; 
	
	/**
	 * Constructor.
	 * @param content the ContentRenderPane to associate this instance with.
	 */
	public ContentPaneDropTarget(ContentRenderPane content) {
		this.content = content;
		
		// Create the AWT DropTarget for the ContentRenderPane object.
		// Note that this registers the DropTarget to listen to events coming
		// to the ContentRenderPane, so we don't ever have to do that by hand.
		target = new DropTarget(content, DnDConstants.ACTION_COPY_OR_MOVE, 
				this, true, null);
		
		wasAccepted = false;
	}
	
	public void dragEnter(DropTargetDragEvent dtde) {
        wasAccepted = false;
 		// The flavor check is done once per drag here; dragOver and dropActionChanged reuse typeOK
 		// rather than checking the flavors again.
 		typeOK = checkTransferType(dtde);
 		if (typeOK)
 			content.setDropInProgress(true);
	}
	
	public void dragExit(DropTargetEvent dte) {
		content.setDropInProgress(false);
  		// Hides the caret that dragUnderFeedback showed as drop feedback, unless the pane is
  		// editable and shows a caret anyway.
  		if (!content.isEditable()) content.getCaret().setVisible(false);
  		if (wasAccepted) return;
	}
	
	public void dragOver(DropTargetDragEvent dtde) {	
		acceptOrRejectDrag(dtde);
	}
	
	public void dropActionChanged(DropTargetDragEvent dtde) {
	  acceptOrRejectDrag(dtde);
	}
		
    public void drop(DropTargetDropEvent dtde) {
        content.setDropInProgress(false);
        if (!content.isEditable()) content.getCaret().setVisible(false);

    	// If the caret is not in text, reject the drop.
    	if (!content.isCaretInText()) {
    		dtde.rejectDrop();
    		Toolkit.getDefaultToolkit().beep();
    		return;
    	}

        // Try to get the specific flavor we want. If we can't reject the drop.
        DataFlavor flavorOfTheDay = getPreferredFlavor(dtde.getCurrentDataFlavors());
		if (flavorOfTheDay == null) {
			dtde.rejectDrop();
			Toolkit.getDefaultToolkit().beep();
			return;
		}

		System.out.println("dropped data are: " + 
			flavorOfTheDay.getHumanPresentableName());
  		
		Transferable transferable = dtde.getTransferable();

		try {    				
			// Accept the drop before reading the data.
			dtde.acceptDrop(dtde.getDropAction());
			// Then, basically, try to make a Reader out of it, and make it
			//  do something of interest.
			Reader r = flavorOfTheDay.getReaderForText(transferable);
			boolean successful = content.dropInLinks(r, 
							flavorOfTheDay.getMimeType());
			if (!successful) Toolkit.getDefaultToolkit().beep();
			wasAccepted = successful;
			dtde.dropComplete(successful);
		} catch (UnsupportedFlavorException ufe) {
			// Accepted already: a drop is completed as failed, not rejected.
			dtde.dropComplete(false);
			return;
		} catch (IOException ioe) {
		    dtde.dropComplete(false);
		    return;
		} 
    }

	
	/**
	 * Common operations to acceptOrReject a drag.
	 */
	protected boolean acceptOrRejectDrag(DropTargetDragEvent dtde) { 
 		// If the source offers copy or move but the chosen action is neither, feedback uses COPY
 		// instead.
 		if (typeOK && (dtde.getSourceActions() & DnDConstants.ACTION_COPY_OR_MOVE) != 0) {
 			if ((dtde.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) == 0)
				return dragUnderFeedback(dtde, true, DnDConstants.ACTION_COPY);
 			else
				return dragUnderFeedback(dtde, true, dtde.getDropAction());
		} else {
			return dragUnderFeedback(dtde, false, -1);
		}
	}
	
	/**
	 * Check to see if the current drag contains one of the supported
	 * MIME types.
	 */	
	protected boolean checkTransferType(DropTargetDragEvent dtde) {	
  		DataFlavor flavor = getPreferredFlavor(dtde.getCurrentDataFlavors());
  		if (flavor != null) return true; else return false;
	}
	
	
	protected boolean dragUnderFeedback(DropTargetDragEvent dtde, boolean ok, 
										int actions) {	
		if (dtde != null && ok) {
			Point dragPos = dtde.getLocation();
			int ofs = content.viewToModel(dragPos);
			
			// Select the character that the drag is over, to cause the
			// caret to display that the drag is acceptable.
			if (ofs > 0) {
				// Selects the character just before the offset; at offset 0 there is none. For
				// example, offset 5 selects 4..5.
				content.select(ofs-1, ofs); 
			}
			Caret car = content.getCaret();
			car.setDot(ofs);
			
			boolean inTxt = content.isCaretInText();
			if (inTxt) content.setCaretColor(Color.black);
			// The caret stays visible over non-text only in an editable pane.
			car.setVisible(inTxt || content.isEditable());
			content.repaint();
			
			if (!inTxt) {
				dtde.rejectDrag();
				return false;
			} else {
				dtde.acceptDrag(actions);
				return true;
			}						
		} else {
			dtde.rejectDrag();
			return false;
		}	
	}
	
	
	/**
	 * The outer loop runs over mimeTypes, so the most preferred type wins whatever order the
	 * flavors come in. The prefix match lets types with parameters such as a charset match.
	 * Returns null if nothing matches or the array is empty.
	 */
	private DataFlavor getPreferredFlavor(DataFlavor[] flavors) {
		for (int i = 0; i < mimeTypes.length; i++) {
			for (int j = 0; j < flavors.length; j++) {
				if (flavors[j].getMimeType().startsWith(mimeTypes[i]))
					return flavors[j];
			}
		}
		return null;
	}

}
