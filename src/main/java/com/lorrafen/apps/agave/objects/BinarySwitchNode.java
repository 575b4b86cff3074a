/*
 * Turns a switch node's ST property into text: a value of exactly 255 reads ON, and every other
 * value reads OFF.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;
import android.database.Cursor;

import com.lorrafen.apps.agaveshared.model.Node2;

public class BinarySwitchNode extends SwitchNode {

    public BinarySwitchNode(Cursor cursor, Context context) {
        super(cursor, context);
    }

    public BinarySwitchNode(Node2 node, Context context) {
        super(node, context);
    }

    @Override
    public String getLevelText() {
            // ST is read without a null check, so the node must carry that property; a value such
            // as 254 reads OFF.
            if (getProperty("ST").getValue() == 255) {
                return "ON";
            } else {
                return "OFF";
            }
    }
}
