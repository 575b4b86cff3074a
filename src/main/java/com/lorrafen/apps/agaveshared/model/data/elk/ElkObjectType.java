/*
 * Kinds of panel objects; Zone stores one and embeds its name in toElkKey().
 */
package com.lorrafen.apps.agaveshared.model.data.elk;

public enum ElkObjectType {

	ELK_DEFAULT,
	ELK_AREA,
	ELK_ZONE,
	ELK_KEYPAD,
	ELK_KEY,
	ELK_OUTPUT;
}
