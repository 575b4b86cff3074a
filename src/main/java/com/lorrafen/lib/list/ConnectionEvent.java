package com.lorrafen.lib.list;

import java.util.HashMap;
import java.util.Map;

/**
 * One event of the subscription as EventParser read it: sequence number, control code, action,
 * node address, the attributes and child texts of the document (info) and the formatted action.
 * type, value, source and text name the same control, action, node and formatted action for the
 * notification queue; unit is the action's unit of measure (uom), if any.
 */
public class ConnectionEvent {

    public int seqNumber;
    public String control;
    public String action;
    public String address;
    public Map<String, String> info;
    public String text;
    public String type;
    public String value;
    public String source;
    public String unit;

    public ConnectionEvent(int seqNumber, String control, String action, String address, Map<String, String> info, String text) {
        this.seqNumber = seqNumber;
        this.control = control;
        this.action = action;
        this.address = address;
        // A copy: the parser reuses its map for the next document while listeners may still read this one.
        this.info = info != null ? new HashMap<>(info) : new HashMap<String, String>();
        this.text = text;
        this.type = control;
        this.value = action;
        this.source = address;
        this.unit = this.info.get("uom");
    }

    @Override
    public String toString() {
        return "SEQ: " + seqNumber + " control: " + control + " action: " + action + " node: " + address
                + " info: " + info + " text: " + text;
    }
}
