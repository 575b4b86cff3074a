/*
 * Weather measurement fields, each with an underscore-joined label; the trailing numbers record
 * each constant's ordinal(). Constants with empty labels (__UNUSED__ and the NA entries) only hold
 * positions so the named fields keep those ordinals. Fields fall into current readings, TOMORROW_
 * values and FORECAST_ values, with ENABLED last at 52.
 */
package com.lorrafen.apps.agaveshared.model.data.weather;

public enum WeatherField {

	/**
	 * Occupies ordinal 0 so TEMPERATURE is 1; removing or inserting any constant shifts every
	 * later ordinal away from the numbers noted here.
	 */
	__UNUSED__(""),							// 0
	TEMPERATURE("Temperature"),				// 1
	TEMPERATURE_HIGH("Temperature_High"),	// 2
	TEMPERATURE_LOW("Temperature_Low"),		// 3
	FEELS_LIKE("Feels_Like"),				// 4
	TEMPERATURE_AVERAGE("Temperature_Average"),	// 5
	HUMIDITY("Humidity"),					// 6
	NA7(""),								// 7
	PRESSURE("Pressure"),					// 8
	NA9(""),								// 9
	DEW_POINT("Dew_Point"),					// 10
	WIND_SPEED("Wind_Speed"),				// 11
	NA12(""),								// 12
	WIND_DIRECTION("Wind_Direction"),		// 13
	NA14(""),								// 14
	GUST_SPEED("Gust_Speed"),				// 15
	NA16(""),								// 16
	TOTAL_RAIN_TODAY("Total_Rain_Today"),	// 17
	LIGHT("Light"),							// 18
	NA19(""),								// 19
	NA20(""),								// 20
	NA21(""),								// 21
	EVAPOTRANSPIRATION("Evapotranspiration"),	// 22
	IRRIGATION_REQUIREMENT("Irrigation_Requirement"),	// 23
	WATER_DEFICIT_YESTERDAY("Water_Deficit_Yesterday"),	// 24
	ELEVATION("Elevation"),					// 25
	COVERAGE("Coverage"),					// 26
	INTENSITY("Intensity"),					// 27
	WEATHER_CONDITION("Weather_Condition"),	// 28
	CLOUD_CONDITION("Cloud_Condition"),		// 29
	/**
	 * TOMORROW_ labels put "Tomorrow" at the end, e.g. "Rain_Tomorrow", whereas FORECAST_ labels
	 * put "Forecast" first.
	 */
	TOMORROW_AVERAGE_TEMPERATURE("Average_Temperature_Tomorrow"),			// 30
	TOMORROW_TEMPERATURE_HIGH("High_Temperature_Tomorrow"),					// 31
	TOMORROW_TEMPERATURE_LOW("Low_Temperature_Tomorrow"),					// 32
	TOMORROW_HUMIDITY("Humidity_Tomorrow"),									// 33
	TOMORROW_WIND_SPEED("Wind_Speed_Tomorrow"),								// 34
	TOMORROW_GUST_SPEED("Gust_Speed_Tomorrow"),								// 35
	TOMORROW_RAIN("Rain_Tomorrow"),											// 36
	TOMORROW_SNOW("Snow_Tomorrow"),											// 37
	TOMORROW_COVERAGE("Coverage_Tomorrow"),									// 38
	TOMORROW_INTENSITY("Intensity_Tomorrow"),								// 39
	TOMORROW_WEATHER_CONDITION("Weather_Condition_Tomorrow"),				// 40
	TOMORROW_CLOUD_CONDITION("Cloud_Condition_Tomorrow"),					// 41
	FORECAST_AVERAGE_TEMPERATURE("Forecast_Average_Temperature"),			// 42
	FORECAST_TEMPERATURE_HIGH("Forecast_High_Temperature"),					// 43
	FORECAST_TEMPERATURE_LOW("Forecast_Low_Temperature"),					// 44
	FORECAST_HUMIDITY("Forecast_Humidity"),									// 45
	FORECAST_RAIN("Forecast_Rain"),											// 46
	FORECAST_SNOW("Forecast_Snow"),											// 47
	FORECAST_COVERAGE("Forecast_Coverage"),									// 48
	FORECAST_INTENSITY("Forecast_Intensity"),								// 49
	FORECAST_WEATHER_CONDITION("Forecast_Weather_Condition"),				// 50
	FORECAST_CLOUD_CONDITION("Forecast_Cloud_Condition"),					// 51
	ENABLED("Enabled");														// 52

	/**
	 * Labels are fixed per constant and returned unchanged by getLabel().
	 */
	WeatherField(String s)      { label = s; }
	private final String label;

	public String getLabel() {
		return label;
	}
}
