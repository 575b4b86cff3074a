package com.lorrafen.lib.list;

import java.util.Vector;

/**
 * Ordered list of scenes, as read from the scene store.
 */
public class TokenList<T> extends Vector<T> {

    public TokenList() {
        super();
    }

    public T getItem(int index) {
        return get(index);
    }
}
