/*
 * Holds a two-valued flag plus a separate public position. State starts at -1, meaning never set,
 * until a setter normalises it to 0 or 1.
 */
package com.lorrafen.apps.agaveshared.model.data.elk;

public class FlagToggle {

	public FlagToggle() {
		state = -1;
		position = -1;
	}

	public FlagToggle( FlagToggle t ) {
		this.state = t.state;
		this.position = t.position;
	}

	public void setState( int s ) {
		// Any positive value becomes 1; zero and negatives become 0, e.g. 5 -> 1, -3 -> 0.
		if (s > 0) state = 1;
		else state = 0;
	}

	public int getState() {
		return state;
	}

	public void setStateFromText(String s) {
		// Only the exact text "0" clears the flag: "2" or "" give 1, and a null argument throws.
		if( ! s.equals("0")) state = 1;
		else state = 0;
	}


	private int state;
	public int position;
}
