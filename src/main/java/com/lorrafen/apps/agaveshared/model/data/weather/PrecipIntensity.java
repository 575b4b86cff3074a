/*
 * Precipitation intensity levels, with _NOT_AVAILABLE carrying an empty label at ordinal 0.
 */
package com.lorrafen.apps.agaveshared.model.data.weather;

/**
 * Severity rises from VERY_LIGHT to VERY_HEAVY in declaration order.
 */
public enum PrecipIntensity {

	_NOT_AVAILABLE(""),
	VERY_LIGHT("Very light"),
	LIGHT("Light"),
	HEAVY("Heavy"),
	VERY_HEAVY("Very heavy");

	PrecipIntensity(String s) {label = s;}

	private final String label;

	public String getLabel() {
		return label;
	}
}
