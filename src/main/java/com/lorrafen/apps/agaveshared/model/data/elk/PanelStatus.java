package com.lorrafen.apps.agaveshared.model.data.elk;

public class PanelStatus {
	public AlarmType alarmType;
	public ArmedMode armedMode;
	public ArmStatus armStatus;
	public int count;

	/**
	 * Defaults to disarmed, ready to arm, no alarm, count 0.
	 */
	public PanelStatus()	{
		alarmType = AlarmType.NO_ALARM_ACTIVE;
		armedMode = ArmedMode.DISARMED;
		armStatus = ArmStatus.READY_TO_ARM ;
		count = 0;
	}

	/**
	 * Copies each field; the enum values are constants, so sharing them keeps the copy
	 * independent.
	 */
	public PanelStatus( PanelStatus source ) {

		alarmType = source.alarmType;
		armedMode = source.armedMode;
		armStatus = source.armStatus;
		count = source.count;
	}
}
