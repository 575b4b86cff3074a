/*
 * Sky cover categories from clear to cloudy, plus an empty-label _NOT_AVAILABLE at ordinal 0.
 */
package com.lorrafen.apps.agaveshared.model.data.weather;

public enum SkyCondition {

	_NOT_AVAILABLE("" ),
	CLEAR("Clear"),
	FAIR_MOSTLY_SUNNY("Fair/mostly sunny"),
	PARTLY_CLOUDY("Partly cloudy"),
	MOSTLY_CLOUDY("Mostly cloudy"),
	CLOUDY("Cloudy");

	SkyCondition( String s) {label = s; }

	private final String label;

	public String getLabel() {
		return label;
	}
}
