package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.text.AsyncBoxView;
import javax.swing.text.Element;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class AsyncStyledEditorKit extends StyledEditorKit {

	/**
	 * Create a copy of the editor kit. This
	 * can be done if the component is being
	 * cloned.
	 */
	public Object clone() {
		// The copy starts with an empty viewCache, so views made by this kit are never flushed
		// through the clone.
		return new AsyncStyledEditorKit();
	}

	public ViewFactory getViewFactory() {
		// Returns this instance's factory, so every section view it builds is recorded in this
		// kit's viewCache.
		return defaultFactory;
	}

	class AsyncStyledViewFactory implements ViewFactory {
    public View create(Element elem) {
      String kind = elem.getName();
			if (kind != null) {
				// Only elements named "section" get an AsyncBoxView laid out along the Y axis; all
				// others use the stock styled factory.
				if (kind.equals("section")) {
					View view = new AsyncBoxView(elem, View.Y_AXIS) {
						// A paragraph reports a change while its child state is still being made,
						// before it has one; it is measured once the state is in place.
						private volatile View loading;

						protected ChildState createChildState(View v) {
							loading = v;
							try {
								return super.createChildState(v);
							} finally {
								loading = null;
							}
						}

						public void preferenceChanged(View child, boolean w, boolean h) {
							if (child == null || child != loading)
								super.preferenceChanged(child, w, h);
						}
					};
					viewCache.add(view);
					return view;                
				}
			}
			return superFactory.create(elem);
		}
	};

	private final ViewFactory defaultFactory = 	
    new AsyncStyledViewFactory();
	private static final ViewFactory superFactory = 	
		(new StyledEditorKit()).getViewFactory();

  private final List viewCache = new ArrayList();
  
  public void flushViews() {
    for (Iterator i = viewCache.iterator(); i.hasNext();) {
      View view = (View) i.next();
      try {
        // A view with no parent throws here; the exception is swallowed and the entry is still
        // dropped.
        view.getParent().removeAll();
      } catch (NullPointerException npe) {}
      i.remove();
    }
  }

}
