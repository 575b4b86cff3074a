/*
 * Maps a door controller's ST value to text: 100 is Open, 0 is Closed, 104 is Opening and 103 is
 * Closing.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agaveshared.model.Node2;

public class GoControlNode extends SwitchNode {

    private static String typeName = "GoControl";

    public GoControlNode(Node2 node2, Context context) {
        super(node2, context);
    }

    @Override
    public String getLevelText() {
        if (getProperty("ST") != null) {
            if (this.getProperty("ST").getValue() == 100) {
                return "Open";
            } else if (this.getProperty("ST").getValue() == 0) {
                return "Closed";
            } else if (this.getProperty("ST").getValue() == 104) {
                return "Opening";
            } else if (this.getProperty("ST").getValue() == 103) {
                return "Closing";
            }
        }
        // A missing ST, or any value other than those four, gives NA.
        return "NA";
    }
}
