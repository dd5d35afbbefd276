/*
 * Orders Atom entries by the text of one named element in the Atom namespace, leaving the base
 * EntryValueComparator to convert and compare that text according to a ValueType and a direction.
 * When no type is given, published and updated are compared as DATETIME and every other name as
 * STRING.
 */
package zero.assemble.flow.feed.utils.impl;

import org.w3c.dom.NodeList;

import zero.assemble.flow.feed.events.Entry;
import zero.assemble.flow.feed.utils.ValueType;

public class ATOMElementComparator extends EntryValueComparator {
    private String elemName;

    private static ValueType getElementType(String elemName) {
        ValueType type = ValueType.STRING;
        if (elemName.equals("published")
                || elemName.equals("updated")) {
            type = ValueType.DATETIME;
        }
        return type;
    }

    public ATOMElementComparator(String elemName, boolean ascend) {
        this(elemName, getElementType(elemName), ascend);
    }

    public ATOMElementComparator(String elemName, ValueType type, boolean ascend) {
        super(type, ascend);
        this.elemName = elemName;
    }

    @Override
    protected String getStringValue(Entry entry) throws Exception {
        NodeList nodeList = entry.getNode()
                .getElementsByTagNameNS("http://www.w3.org/2005/Atom", this.elemName);
        String value = null;
        // Only the first match counts and a missing element gives null; getElementsByTagNameNS
        // searches all descendants, not just direct children.
        if (nodeList != null && nodeList.getLength() > 0) {
            value = nodeList.item(0).getTextContent();
        }

        return value;
    }

}
