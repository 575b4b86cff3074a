/*
 * Enumerates whether an area can be armed or how it is armed, with a display label returned by
 * getLabel().
 */
package com.lorrafen.apps.agaveshared.model.data.elk;

public enum ArmStatus {

	NOT_READY_TO_ARM("Not Ready To Arm"),
	READY_TO_ARM("Ready To Arm"),
	READY_TO_ARM_ZONE_VIOLATED("Ready To Arm w/ Zone Violated"),
	ARMED_WITH_EXIT_TIMER("Armed with Exit Timer"),
	ARMED_FULLY("Armed Fully"),
	FORCE_ARMED_ZONE_VIOLATED("Force Armed w/ Zone Violated"),
	ARMED_WITH_BYPASS("Armed w/ Bypass");
	
	/**
	 * Each constant stores its label once at construction.
	 */
	ArmStatus(String s)	{	label = s;  }
	private final String label;

	public String getLabel() {	return label; }

}
