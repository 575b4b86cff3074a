/*
 * Plain holder pairing a label with a position as public fields.
 */
package com.lorrafen.apps.agaveshared.model;

public class Option {
  public String label;
  public int position;
}
