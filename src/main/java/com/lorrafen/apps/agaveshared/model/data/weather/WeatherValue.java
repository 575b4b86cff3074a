/*
 * Holds one named weather reading as text, with a sequence number that can be set but is not read.
 */
package com.lorrafen.apps.agaveshared.model.data.weather;

public class WeatherValue {

	private int sequence;
	private String name;
	private String value;

	public void setSequence( int s)      { this.sequence = s;  }

	public String getName() { return name; }
	public void setName( String s )   { this.name = s; }

	public String getValue() {
		try {
			// Shortens "inches" to "in", e.g. "0.5 inches" gives "0.5 in"; an unset value makes
			// replace throw, which is caught so "" is returned.
			return value.replace("inches", "in");
		} catch (Exception e) {
			return "";
		}
	}

	public void setValue( String v )  { this.value = v; }
}
