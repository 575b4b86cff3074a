package com.lorrafen.lib.list;

import java.util.Vector;

/**
 * Ordered list of variables, as read from the variable store.
 */
public class HandleList<T> extends Vector<T> {

    public HandleList() {
        super();
    }
}
