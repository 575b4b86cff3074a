package com.lorrafen.lib.list;

import java.util.Vector;

/**
 * Ordered list of nodes, as read from the node store.
 */
public class ItemList<T> extends Vector<T> {

    public ItemList() {
        super();
    }
}
