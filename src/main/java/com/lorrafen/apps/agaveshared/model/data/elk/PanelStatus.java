/*
 * Snapshot of one area's alarm type, armed mode, arm status and id, all as public fields.
 */
package com.lorrafen.apps.agaveshared.model.data.elk;

public class PanelStatus {
	public AlarmType alarmType;
	public ArmedMode armedMode;
	public ArmStatus armStatus;
	public int areaId;

	/**
	 * Defaults to disarmed, ready to arm, no alarm, area id 0.
	 */
	public PanelStatus()	{
		alarmType = AlarmType.NO_ALARM_ACTIVE;
		armedMode = ArmedMode.DISARMED;
		armStatus = ArmStatus.READY_TO_ARM ;
		areaId = 0;
	}

	public PanelStatus( PanelStatus source ) {

		// The three enum fields point at shared constants, so the copy stays independent of later
		// reassignments on the source.
		alarmType = source.alarmType;
		armedMode = source.armedMode;
		armStatus = source.armStatus;
		areaId = source.areaId;
	}
}
