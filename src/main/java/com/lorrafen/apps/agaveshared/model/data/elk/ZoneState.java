/*
 * Logical condition of a zone, each value carrying a display label.
 */
package com.lorrafen.apps.agaveshared.model.data.elk;

public enum ZoneState {

	NORMAL( "Normal"),
	TROUBLE( "Trouble"),
	VIOLATED( "Violated"),
	BYPASSED( "Bypassed");

	ZoneState(String s) { label = s; }
	private final String label;
	public String getLabel() { return label; }

}
