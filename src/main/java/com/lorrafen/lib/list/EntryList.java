package com.lorrafen.lib.list;

import java.util.Vector;

/**
 * Ordered list of programs and program folders, as read from the program store.
 */
public class EntryList<T> extends Vector<T> {

    public EntryList() {
        super();
    }
}
