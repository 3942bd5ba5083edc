package unnamed;

import java.awt.Event;

/** 
 * ContentUpdateEvent objects correspond to a class of AWT events, meaning
 * updates of various sorts to document content.  Argument depends
 * on the event.
 * This class extends Event to add nothing but some final static int constants,
 * identifying the event ids.
 */
public class ContentUpdateEvent extends Event {	
	
	// Event ids:
	
	public static final int NEW_HIGHLIGHTS = 0;
	public static final int NEW_COLORS = 1;
	public static final int CONTENT_CHANGED = 2;
	public static final int CONTENT_BEING_EDITED = 3;
	public static final int CONTENT_FINISHED_EDIT = 4;
	public static final int CONTENT_NODES_REMAPPED = 5;
	
	/**
	 * id should be one of the constants above; arg is kept as Event.arg, and its meaning depends
	 * on the id.
	 */
	public ContentUpdateEvent(Object target, int id, Object arg) {
		super(target, id, arg);
	}

}
