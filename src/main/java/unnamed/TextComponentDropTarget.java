package unnamed;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;

import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/* ------------------------------------------------------------ */
/** DropTarget for making text components recieve drag-and-drop
 *  text.
 * <p>
 * @see java.awt.dnd.DropTargetListener
 */
public class TextComponentDropTarget implements DropTargetListener {
  protected JTextComponent textComponent;
  protected DropTarget target;
  protected boolean typeOK;
  protected boolean wasAccepted;



  /* ------------------------------------------------------------ */
  /** Constructor associated text component.
   */
  public TextComponentDropTarget (JTextComponent textComponent) {
    this.textComponent = textComponent;
    // Active from the start and open to copy or move drags. A null FlavorMap means the system
    // default flavor map is used.
    target = new DropTarget (textComponent,
                             DnDConstants.ACTION_COPY_OR_MOVE,
                             this, true, null);
    wasAccepted = false;
  }



  /* ------------------------------------------------------------ */
  /** dragEnter hotspot.
   */
  public void dragEnter(DropTargetDragEvent dtde) {
    wasAccepted = false;
    // Computed once per drag so that dragOver and dropActionChanged do not rescan the flavors on
    // every move.
    typeOK = checkTransferType(dtde);
  }



  /* ------------------------------------------------------------ */
  /** dragExit hotspot.
   */
  public void dragExit (DropTargetEvent dte) {
    if (wasAccepted) return;
    // dragUnderFeedback is not undone here; it is too imprecise
  }


  /* ------------------------------------------------------------ */
  /** dragOver hotspot.
   */
  public void dragOver (DropTargetDragEvent dtde) {
    acceptOrRejectDrag (dtde);
  }



  /* ------------------------------------------------------------ */
  /** dropActionChanged hotspot.
   */
  public void dropActionChanged (DropTargetDragEvent dtde) {
    acceptOrRejectDrag (dtde);
  }




  /* ------------------------------------------------------------ */
  /** Insert the dropped text.
   * <p>
   * This method is called after dragOver, get the location
   *  of the drop, and get a transfer.
   */
  public void drop (DropTargetDropEvent dtde) {

    // grab the first string-flavored datum from the transferable
    DataFlavor[] f = dtde.getCurrentDataFlavors();
    String text = null;
    for (int i = 0; i < f.length; i++) {
      try {
        // Identity test: only flavors whose data arrives as a String count. Stream or reader
        // flavors of the same text are skipped.
        if (f[i].getRepresentationClass() == String.class) {
          // The drop has to be accepted before getTransferData is called.
          dtde.acceptDrop (dtde.getDropAction());
          text = (String) dtde.getTransferable().getTransferData (f[i]);
          break;
        }
      } catch (UnsupportedFlavorException ufe) {
        // Accepted already: a drop is completed as failed, not rejected.
        dtde.dropComplete(false);
        return;
      } catch (IOException ioe) {
        dtde.dropComplete(false);
        return;
      }
    }

    // Reached when no flavor had a String representation, including an empty flavor list.
    if (text == null) {
      dtde.rejectDrop();
      return;
    }

    // Write dropped text into text component at caret location
    // (i.e. not at the location where the text was dropped),
    // then select the inserted text.
    Caret caret = textComponent.getCaret();
    // The dot is wherever the last dragOver put it, so the text lands near the pointer's last
    // position over the component.
    int start = caret.getDot();
    Document doc = textComponent.getDocument();
    try { doc.insertString (start, text, null);
          // Selects exactly the inserted run: start 10 with "abc" selects 10..13.
          textComponent.select (start, start + text.length());
    } catch (BadLocationException ble) {
      dtde.rejectDrop();
      return;
    }

    // Lets a later dragExit return at once.
    wasAccepted = true;
    dtde.dropComplete (true);
  }




  /* ------------------------------------------------------------ */
  /** Accept or reject a drag.
   */
  protected boolean acceptOrRejectDrag (DropTargetDragEvent dtde) {
    // The source must offer copy or move. If the user's current action is neither (a link, say),
    // the drag is still taken, as a copy.
    if (typeOK && 0!=(dtde.getSourceActions() & DnDConstants.ACTION_COPY_OR_MOVE)) {
      if (0==(dtde.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE)) {
        return dragUnderFeedback (dtde, true, DnDConstants.ACTION_COPY); }
      else
        return dragUnderFeedback (dtde, true, dtde.getDropAction()); }
    else
      return dragUnderFeedback (dtde, false, -1);
  }




  /* ------------------------------------------------------------ */
  /** Does one of the transferables offer us a String?
   */
  protected boolean checkTransferType (DropTargetDragEvent dtde) {
    DataFlavor[] f = dtde.getCurrentDataFlavors();
    for (int i = 0; i < f.length; i++)
      if (f[i].getRepresentationClass() == String.class) return true;
    return false;
  }



  /* ------------------------------------------------------------ */
  /** Make a location where we think the drop will take place;
   * deal with the acceptance or rejection of the action.
   **/
  protected boolean dragUnderFeedback (DropTargetDragEvent dtde,
                                     boolean acceptedDrag, int dragAction) {
    if (dtde != null && acceptedDrag) {
           Point location = dtde.getLocation();
           // Offset in the document under the pointer. Offset 0 has no character before it, so
           // nothing is highlighted there.
           int ofs = textComponent.viewToModel (location);
           if (ofs > 0) // don't mess with the topmost character
             textComponent.select (ofs-1, ofs);
           Caret caret = textComponent.getCaret();
           // Moving the dot here is what sets the insertion point that drop() uses.
           caret.setDot (ofs);
           dtde.acceptDrag (dragAction);
           return true; }

    dtde.rejectDrag();
    return false;
  }



} // end TextComponentDropTarget
