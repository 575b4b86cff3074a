/*
 * Fixed list of alarm conditions, each paired with a human-readable label returned by getLabel().
 * Constants are declared in a fixed order, so each one's ordinal() follows that order, starting
 * with NO_ALARM_ACTIVE at 0.
 */
package com.lorrafen.apps.agaveshared.model.data.elk;

public enum AlarmType {

	NO_ALARM_ACTIVE("No Alarm Active"),
	ENTRANCE_DELAY_ACTIVE("Entrance Delay Active"),
	ALARM_ABORT_DELAY_ACTIVE("Alarm Abort Delay Active"),
	FIRE_ALARM("Fire Alarm"),
	MEDICAL_ALARM("Medical Alarm"),
	POLICE_ALARM("Police Alarm"),
	BURGLAR_ALARM("Burglar Alarm"),
	AUX_1_ALARM("Aux 1 Alarm"),
	AUX_2_ALARM("Aux 2 Alarm"),
	AUX_3_ALARM("Aux 3 Alarm"),
	AUX_4_ALARM("Aux 4 Alarm"),
	CARBON_MONOXIDE_ALARM("Carbon Monoxide Alarm"),
	EMERGENCY_ALARM("Emergency Alarm"),
	FREEZER_ALARM("Freezer Alarm"),
	GAS_ALARM("Gas Alarm"),
	HEAT_ALARM("Heat Alarm"),
	WATER_ALARM("Water Alarm"),
	FIRE_SUPERVISORY("Fire Supervisory"),
	VERIFY_FIRE("Verify Fire"),
	/**
	 * UNKNOWN1 and UNKNOWN2 share the label "Unknown", so a label cannot be mapped back to a
	 * single constant.
	 */
	UNKNOWN1("Unknown"),
	UNKNOWN2("Unknown");

	AlarmType(String s)      { label = s;  }
	private final String label;

	public String getLabel() {
		return label;
	}

}
