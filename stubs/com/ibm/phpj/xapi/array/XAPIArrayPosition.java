/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi.array;

import java.util.ArrayList;
import java.util.List;

/** A cursor over the keys of a PHP array, in order. */
public class XAPIArrayPosition {
    private final XAPIArray array;
    private List<Object> keys;
    private int index;

    XAPIArrayPosition(XAPIArray array) {
        this.array = array;
        start();
    }

    public void start() {
        keys = new ArrayList<Object>(array.getMap().keySet());
        index = 0;
    }

    public Object key() {
        return index < keys.size() ? keys.get(index) : null;
    }

    public void next() {
        index++;
    }
}
