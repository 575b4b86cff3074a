/*
 * Electrical condition of a zone circuit, each with a display label.
 */
package com.lorrafen.apps.agaveshared.model.data.elk;

public enum ZoneCircuit {

	NOT_CONFIGURED( "Not Configured"),
	OPEN( "Open"),
	EOL( "EOL"),
	SHORT( "Short");

	ZoneCircuit(String s) { label = s; }
	private final String label;
	public String getLabel() { return label; }
}
