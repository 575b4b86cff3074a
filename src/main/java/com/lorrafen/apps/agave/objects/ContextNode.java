/*
 * A Target subtype that builds an IconMapper from the Context passed to its constructor and keeps
 * it in a final field.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.utils.icons.IconMapper;
import com.lorrafen.apps.agaveshared.model.Target;

public class ContextNode  extends Target {

    private final IconMapper helper;

    public ContextNode(Context context) {
        helper = new IconMapper(context);
    }
}
