package com.lorrafen.apps.agaveshared.model.data.elk;

/**
 * Status of one panel zone as the controller reports it: the zone number, its state (type 51),
 * circuit (type 52), level (type 53) and definition (type 56). Fields are public and unchecked.
 */
public class ElkZone {
	public int zoneNumber;
	public ZoneState state;
	public ZoneCircuit circuit;
	public int level;
	public int definition;

	public ElkZone() { }

	public ElkZone( ElkZone z ) {
		this.zoneNumber = z.zoneNumber;
		this.state = z.state;
		this.circuit = z.circuit;
		this.level = z.level;
		this.definition = z.definition;
	}
}
