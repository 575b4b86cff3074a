package com.lorrafen.apps.agaveshared.model;

/**
 * Mutable holder. The id and slot start at 0, and strings start as null until they are set.
 */
public class Parameter {

  private int slot;
  private String address;
  private String timestamp;
  private int id;

  public Parameter() { }

  public void setId(int id) {
    this.id = id;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public void setTimestamp(String timestamp) {
    this.timestamp = timestamp;
  }

  public int getSlot() {
    return slot;
  }

  public void setSlot(int slot) {
    this.slot = slot;
  }

}
