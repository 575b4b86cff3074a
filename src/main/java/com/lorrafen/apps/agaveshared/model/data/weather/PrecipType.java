/*
 * Precipitation and obscuration kinds, each with a display label. _NOT_AVAILABLE comes first with
 * an empty label and so sits at ordinal 0.
 */
package com.lorrafen.apps.agaveshared.model.data.weather;

public enum PrecipType {

	_NOT_AVAILABLE(""),
	HAIL("Hail"),
	BLOWING_DUST("Blowing dust"),
	BLOWING_SAND("Blowing sand"),
	MIST("Mist"),
	BLOWING_SNOW("Blowing snow"),
	FOG("Fog"),
	FROST("Frost"),
	HAZE("Haze"),
	ICE_CRYSTALS("Ice Crystals"),
	ICE_FOG("Ice fog"),
	ICE_PELLETS_SLEET("Ice pellets / sleet"),
	SMOKE("Smoke"),
	DRIZZLE("Drizzle"),
	RAIN("Rain"),
	RAIN_SHOWERS("Rain showers"),
	RAIN_SNOW_MIX("Rain/snow mix"),
	SNOW_SLEET_MIX("Snow/sleet mix"),
	WINTRY_MIX("Wintry mix"),
	SNOW("Snow"),
	SNOW_SHOWERS("Snow showers"),
	THUNDERSTORMS("Thunderstorms"),
	/**
	 * This label is a full explanatory sentence rather than a short name, so anything displaying
	 * labels must allow for much longer text here.
	 */
	UNKNOWN("Unknown Precipitation May Occur in an automated observation station, which cannot determine the precip type falling."),
	VOLCANIC_ASH("Volcanic ash"),
	WATER_SPOUTS("Water spouts"),
	FREEZING_FOG("Freezing fog"),
	FREEZING_DRIZZLE("Freezing drizzle"),
	FREEZING_RAIN("Freezing rain"),
	FREEZING_SPRAY("Freezing spray");

	PrecipType(String s)      { label = s;  }
	private final String label;

	public String getLabel() {
		return label;
	}
}
