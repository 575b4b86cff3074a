/*
 * A linked list whose contains treats two ConnectionEvent entries as equal when source, type and
 * value match and their text agrees up to its last space.
 */
package com.lorrafen.apps.agave.net;

import com.lorrafen.lib.list.ConnectionEvent;

import java.util.LinkedList;

public class UniqueEntryList<T> extends LinkedList<T> {

    // Entries match when all fields agree, ignoring the last word of the text
    @Override
    public boolean contains(Object o) {
    // Both the argument and every element are cast to ConnectionEvent, so the list must hold only
    // those. Example: "Door opened 10:02" and "Door opened 10:05" match, while a text without a
    // space is compared whole.
    ConnectionEvent entry = (ConnectionEvent) o;
    Object[] list;
    list = (Object[]) this.toArray();

    for (Object listEntry : list) {
        ConnectionEvent e = (ConnectionEvent) listEntry;
        if (entry.text.substring(0, entry.text.lastIndexOf(" ") == -1 ? entry.text.length() : entry.text.lastIndexOf(" ")).equals(e.text.substring(0, e.text.lastIndexOf(" ") == -1 ? e.text.length() : e.text.lastIndexOf(" ")))) {
            if (entry.source.equals(e.source)) {
                if (entry.type.equals(e.type)) {
                    if (entry.value.equals(e.value)) {
                        return true;
                    }
                }
            }
        }
    }

    return false;
}

}
