/*
 * Names the arming and disarming commands, each carrying a display label. No accessor exposes the
 * label.
 */
package com.lorrafen.apps.agaveshared.model.data.elk;

public enum ArmCommand {

	DISARM("Disarm"),
	ARM_AWAY("Arm Away"),
	ARM_STAY("Arm Stay"),
	ARM_STAY_INSTANT("Arm Stay Instant"),
	/**
	 * Several labels here end in a trailing space.
	 */
	ARM_NIGHT("Arm Night "),
	ARM_NIGHT_INSTANT("Arm Night Instant"),
	ARM_VACATION("Arm Vacation "),
	ARM_TO_NEXT_AWAY_MODE("Arm to Next Away Mode "),
	ARM_TO_NEXT_STAY_MODE("Arm to Next Stay Mode ");

	ArmCommand(String s)	{ label = s;  }
	private final String label;
}
