package com.lorrafen.apps.agaveshared.model;

/**
 * Mutable holder. Counts and slot start at 0, and strings start as null until they are set.
 */
public class Parameter {

  private int count;
  private String text;
  private String hint;
  private int slot;

  public Parameter() { }

  public void setSlot(int slot) {
    this.slot = slot;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setHint(String hint) {
    this.hint = hint;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

}
