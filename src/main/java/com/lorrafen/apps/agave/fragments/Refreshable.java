/*
 * Implemented by fragments that reload their shown data on request.
 */
package com.lorrafen.apps.agave.fragments;

public interface Refreshable {
    public abstract void refresh();
}
