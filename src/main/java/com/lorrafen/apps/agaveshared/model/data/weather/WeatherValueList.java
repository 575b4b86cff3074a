package com.lorrafen.apps.agaveshared.model.data.weather;

import java.util.ArrayList;

/**
 * ArrayList of weather readings with a lookup by name.
 */
public class WeatherValueList extends ArrayList<WeatherValue> {

	public WeatherValue findByName( String key )
	{
		// When no element matches, a new empty WeatherValue is returned instead of null.
		WeatherValue v = new WeatherValue();

		// The loop does not stop at a match, so with duplicate names the last one wins; each
		// element needs a non-null name because equals is called on it.
		for( int i=0; i<size(); i++ )
		{
			if(( this.get(i).getName().equals(key) ))
				v = this.get(i);
		}

		return v;

	}
}
