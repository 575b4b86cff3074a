/*
 * Qualifiers describing how likely or widespread precipitation is, each with a display label.
 * _NOT_AVAILABLE comes first with an empty label.
 */
package com.lorrafen.apps.agaveshared.model.data.weather;

public enum PrecipQualifier {

	_NOT_AVAILABLE(""),
	AREAS_OF("Areas of"),
	BRIEF("Brief"),
	CHANCE_OF("Chance of"),
	DEFINITE("Definite"),
	FREQUENT("Frequent"),
	INTERMITTENT("Intermittent"),
	ISOLATED("Isolated"),
	LIKELY("Likely"),
	NUMEROUS("Numerous"),
	OCCASIONAL("Occasional"),
	PATCHY("Patchy"),
	PERIODS_OF("Periods of"),
	/**
	 * The label adds "of" that the constant name omits, so labels cannot be derived from names.
	 */
	SLIGHT_CHANCE("Slight chance of"),
	SCATTERED("Scattered"),
	IN_THE_VICINITY_NEARBY("In the vicinity / Nearby"),
	WIDESPREAD("Widespread");

	PrecipQualifier(String s) {label = s;}

	private final String label;

	public String getLabel() {
		return label;
	}
}
