package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <code>TreeModel</code> for a DOM tree.
 *
 * A dynamic tree model for DOM trees. The tree is dynamic, i.e. the child counts
 * of branches of this tree may be modified externally.
 * <b>Caution:</b> If the root node of the document is changed, no notifications
 * will be generated, so use with care.
 */

public class DOMTreeModel implements TreeModel {

	/**
	 * Shown nodes are taken from this document's root element. Replacing the root sends no
	 * notification, so listeners must be told through reload().
	 */
	Document doc;
	DocSpec spec;
	ArrayList listeners = new ArrayList();

	public DOMTreeModel(Document d, DocSpec s) {
		this.doc = d;
		this.spec = s;
	}

	/** Returns the root of the tree. Returns null only if the tree has no
	 * nodes not even a root.  <br> */
	public Object getRoot() {
		return doc.getDocumentElement();
	}

	/** Returns the child of parent at index <code>index</code> in the
	  * parent's child array, skipping comments, processing instructions and
	  * a leading text node.
	  */
	public Object getChild(Object parent, int index) {
		// The skip rule here must match getIndexOfChild and countInvisible, or JTree indices
		// drift. Example: children [text, elem, comment, elem] give index 0 for the element at
		// position 1 and index 1 for the element at position 3.
		NodeList children = ((Node) parent).getChildNodes();
		int c = -1;
		for(int i = 0; i < children.getLength(); i++) {
			int nt = children.item(i).getNodeType();
			if(nt != Node.COMMENT_NODE && nt != Node.PROCESSING_INSTRUCTION_NODE) c++;
			// Only a text node in first position is hidden. Its c++ above brings c to 0, and this
			// step brings it back to -1.
			if(i == 0 && nt == Node.TEXT_NODE) c--;  // indentation for "hide comments"
			if(c == index) return children.item(i);
		}
		return null;
	}

	/**
	 * Returns the number shown nodes under "parent".
	 * As we sometimes want to omit some kinds of nodes from the tree, we cannot
	 * simply return the number of nodes in the NodeList.
	 */
	public int getChildCount(Object parent) {
		// Containers always report zero children, so the tree never expands them.
		if(spec.isContainer((Node)parent)) return 0;
		NodeList children = ((Node) parent).getChildNodes();
		// Example: [text, elem, comment, elem] gives 4 - 2 = 2 shown children.
		return children.getLength() - countInvisible(children);
	}

	/** Returns the index of child in parent, or -1 if parent is not a parent of
	 * child.  <br> */
	public int getIndexOfChild(Object parent, Object child) {
		NodeList children = ((Node) parent).getChildNodes();
		int c = -1;
		for(int i = 0; i < children.getLength(); i++) {
			int nt = children.item(i).getNodeType();
			if(nt != Node.COMMENT_NODE && nt != Node.PROCESSING_INSTRUCTION_NODE) c++;
			// This is the same hiding rule as getChild. A hidden child gets the index of its
			// nearest shown predecessor, or -1.
			if(i == 0 && nt == Node.TEXT_NODE) c--;
			if(child == children.item(i)) return c;
		}
		return -1;
	}

	/** Returns true if node is a leaf, i.e. it has no shown children or is
	 * a container.  <br> */
	public boolean isLeaf(Object node) {
		if(node == null) return true;
		if(getChildCount(node) == 0 || spec.isContainer((Node)node)) return true;
		return false;
	}

	/** Sets the value of the node at the end of the path.  <br> */
	public void valueForPathChanged(TreePath path, Object newValue) {
		Node n = (Node)path.getLastPathComponent();
		// newValue must be a String, or the cast fails.
		n.setNodeValue((String)newValue);
		// The node is reported changed under its parent, the root by its own path.
		TreePath parent = path.getParentPath();
		TreeModelEvent evt = parent == null ? new TreeModelEvent(this, path)
			: new TreeModelEvent(this, parent, new int[] { getIndexOfChild(parent.getLastPathComponent(), n) },
				new Object[] { n });
		Iterator iterator = listeners.iterator();
		while(iterator.hasNext()) {
			((TreeModelListener)iterator.next()).treeNodesChanged(evt);
		}
	}

	/**
	 * Basic <code>TreeModel</code> listener handling and notification functions.
	 */

	public void addTreeModelListener(TreeModelListener l) {
		listeners.add(l);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(l);
	}

	public void reload() {
		// Null indices and children make this a structure change of the whole tree under the root.
		fireTreeStructureChanged(this, new Object[] { getRoot() }, null, null);
	}

	protected void fireTreeStructureChanged(Object source, Object[] path,
			int[] childIndices, Object[] children) {
		TreeModelEvent evt = new TreeModelEvent(source, path, childIndices, children);
		Iterator iterator = listeners.iterator();
		while(iterator.hasNext()) {
			((TreeModelListener)iterator.next()).treeStructureChanged(evt);
		}
	}

	/** Utility function for getChildCount(), counts the number of invisible nodes.
	  */
	private int countInvisible(NodeList children) {
		int c = 0;
		for(int i = 0; i < children.getLength(); i++) {
			int nt = children.item(i).getNodeType();
			if(nt == Node.COMMENT_NODE || nt == Node.PROCESSING_INSTRUCTION_NODE) c++;
			// A comment or processing instruction in first position is counted only once, because
			// the two conditions never hold for the same node.
			if(i == 0 && nt == Node.TEXT_NODE) c++;  // indentation for hiding comment
		}
		return c;
	}
}
