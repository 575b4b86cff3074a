/*
 * Lists the armed modes, each with a short display label. "(I)" marks the instant variants.
 */
package com.lorrafen.apps.agaveshared.model.data.elk;

public enum ArmedMode {

	DISARMED("Disarmed"),
	ARMED_AWAY("Armed Away"),
	ARMED_STAY("Armed Stay"),
	ARMED_STAY_INSTANT("Armed Stay (I)"),
	ARMED_NIGHT("Armed Night"),
	ARMED_NIGHT_INSTANT("Armed Night (I)"),
	ARMED_VACATION("Armed Vacation");

	ArmedMode(String s)	{ label = s;  }
	private final String label;

	public String getLabel() {	return label; }

}
