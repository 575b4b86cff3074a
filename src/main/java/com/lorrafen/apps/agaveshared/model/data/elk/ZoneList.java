package com.lorrafen.apps.agaveshared.model.data.elk;

import java.util.Vector;

/**
 * A thread-synchronised Vector specialised to hold Zone objects, adding no members.
 */
public class ZoneList extends Vector<Zone> {

}
