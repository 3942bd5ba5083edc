package unnamed;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds a logical (conceptual) unit of text. Allows the conceptual unit to be
 * broken up into Spans and normalized (eg, to deal with diacritics); the
 * mappings between the normalized text and the original are recorded in an
 * offset table.
 *
 * @see Span
 * @see DocSpec
 */
public class Amalgamation implements Cloneable {
    public String text; // the (possibly normalized) text of the node

    public String lang; // the language of the data
    public int[] offsets; // the ith offset value gives the index in the
    // original text of the ith character of the normalized text
    public boolean notFullyPopulated;
    public boolean markGrapheme; // a grapheme separator symbol is due before
    // the next element
    public Node aNode; // the DOM node that this data structure is a cleaned-up
    // representation of
    public DocSpec spec; // spec providing delimiters for this kind of data

    public Amalgamation(Node n, DocSpec spec, String lang, boolean recurse) {
        super();
        this.aNode = n;
        this.spec = spec;
        this.lang = lang;
        markGrapheme = false;
        text = getNodeText(n, recurse);
        // Zero marks an unset entry that populateOffsetTable fills later, so an explicit mapping
        // to 0 past index 0 is also treated as unset.
        offsets = new int[text.length()];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = 0; // flag this as uninitialized position
        }
        notFullyPopulated = true;
    }

    /**
     * A word-separator element yields a space and drops any pending grapheme mark. Otherwise a
     * pending mark emits the separator symbol before this element. An element that is not
     * descended into contributes only its first child's trimmed text.
     */
    public String getNodeText(Node n, boolean descend) {
        StringBuffer buf = new StringBuffer();
        if (n.getNodeType() == Node.ELEMENT_NODE) {
            if (spec.isWordSeparator(n)) {
                buf.append(" ");
                markGrapheme = false;
            } else if (markGrapheme) {
                buf.append(spec.getGraphemeSeparatorSymbol());
                markGrapheme = false;
            }
            if (spec.isGraphemeSeparator(n)) {
                markGrapheme = true;
            }
            if (descend || spec.isContainer(n) || spec.isSubcontainer(n)) {
                NodeList nl = n.getChildNodes();
                for (int i = 0; i < nl.getLength(); i++) {
                    Node subNode = nl.item(i);
                    // nested subcontainers are skipped
                    if (!spec.isSubcontainer(subNode)) {
                        buf.append(getNodeText(nl.item(i), true));
                    }
                }
            } else if (n.hasChildNodes()
                    && n.getFirstChild().getNodeType() == Node.TEXT_NODE) {
                buf.append(DocSpec.trim(n.getFirstChild().getNodeValue()));
            }
        } else if (n.getNodeType() == Node.TEXT_NODE) {
            buf.append(DocSpec.trim(n.getNodeValue()));
        }
        return buf.toString();
    }

    /**
     * Sets an offset into the original text.
     *
     * @param tOfs
     *            the offset into the normalized text
     * @param sOfs
     *            the offset into the original text
     */
    public void setOffset(int tOfs, int sOfs) {
        // An out-of-range tOfs is reported to stderr and ignored, not thrown.
        try {
            offsets[tOfs] = sOfs;
        } catch (ArrayIndexOutOfBoundsException e) {
            String msg = "Error: invalid tOfs " + tOfs + " in amalgamation "
                    + this;
            System.err.println(msg);
        }
    }

    public int[] getOffsetTable() {
        if (notFullyPopulated) {
            populateOffsetTable();
        }
        return offsets;
    }

    private void populateOffsetTable() {
        // Each unset entry continues one past its predecessor, and entry 0 is kept as is. Example:
        // {0,0,5,0} becomes {0,1,5,6}.
        for (int i = 1; i < offsets.length; i++) {
            if (offsets[i] == 0) { // uninitialized
                offsets[i] = offsets[i - 1] + 1;
            }
        }
        notFullyPopulated = false;
    }

    public String toString() {
        return text;
    }

    public Span getSpan(int x, int y) {
        return new Span(this, x, y);
    }

    public int length() {
        return text.length();
    }

    /**
     * Normalizes the character data with the orthographic rules named by the
     * language followed by the given suffix, and takes over the offset table
     * of those rules.
     */
    public void normalizeOrthography(String suffix) {
        // The rules read the offset table, so its gaps must be filled first.
        if (notFullyPopulated) {
            populateOffsetTable();
        }
        OrthographicRules r = new OrthographicRules(
                lang + suffix);
        text = r.normalize(text, offsets);
        offsets = r.getOffsetTable();
    }

    /**
     * Normalizes the character data for orthographic issues.
     */
    public void normalizeOrthography() {
        normalizeOrthography("");
    }

    /**
     * Filters the data with the filter of the language, and resets the offset
     * table to the length of the filtered text.
     */
    public void filterText() {
        Language l = LanguageManager.getLanguageByID(lang);
        text = l.filter(text);
        // All entries become zero, sized to the filtered text, and are filled again on next use.
        offsets = new int[text.length()];
        notFullyPopulated = true;
    }

    public String getOriginalText() {
        // Clears any pending grapheme mark so the original text does not start with a separator
        // symbol.
        markGrapheme = false;
        return getNodeText(aNode, false);
    }

    public String getLanguage() {
        return lang;
    }

    public Node getNode() {
        return aNode;
    }

    public Object clone() {
        try {
            Amalgamation c = (Amalgamation) super.clone();
            // The offset array is copied so clones can be normalized independently; node and spec
            // stay shared.
            c.offsets = offsets.clone();
            c.text = new String(text);
            return c;
        } catch (CloneNotSupportedException e) {
            // can't happen
            return null;
        }
    }
}
