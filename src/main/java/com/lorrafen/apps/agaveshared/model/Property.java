/*
 * Mutable model of a named integer property with an optional alias, a type, initial and current
 * values, a timestamp and a display precision. The copy constructor clones another Property, and
 * getKey identifies one by its type and id.
 */
package com.lorrafen.apps.agaveshared.model;

public class Property {
  public static String[] typeNames = {"", "INTEGER", "STATE"};
  private int id;
  private int type;
  private String name;
  private int initValue;
  private int value;
  private String timestamp;
  private String alias;
  private int precision;

  public Property() { }

  /**
   * Strings are shared rather than duplicated; because Strings are immutable and the other fields
   * are primitives, the copy is still independent of the source.
   */
  public Property(Property other) {
    id = other.getId();
    name = other.getName();
    type = other.getType();
    initValue = other.getInitValue();
    value = other.getValue();
    precision = other.getPrecision();
    timestamp = other.getTimestamp();
    // The alias is copied through getAliasOrName, so copying an unaliased property fills the
    // copy's alias with the name.
    alias = other.getAliasOrName();
  }

  public int getId() {
    return id;
  }

  public void setId(int newId) {
    id = newId;
  }

  public int getInitValue() {
    return initValue;
  }

  public void setInitValue(int newInitValue) {
    initValue = newInitValue;
  }

  public String getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(String newTimestamp) {
    this.timestamp = newTimestamp;
  }

  public String getName() {
    return name;
  }

  public void setName(String newName) {
    this.name = newName;
  }

  public String getAliasOrName() {
    if(alias == null) return getName();
    return alias;
  }

  public void setAlias(String newAlias) {
    this.alias = newAlias;
  }

  public int getType() {
    return type;
  }

  public void setType(int newType) {
    this.type = newType;
  }

  public int getValue() {
    return value;
  }

  public void setValue(int newValue) {
    this.value = newValue;
  }

  /**
   * Combines the type and the id. For example, type 2 with id 3 gives "2_3".
   */
  public String getKey() {
    return type + "_" + id;
  }

  public int getPrecision() { return precision; }

  /**
   * Precision is kept only in the range 0 to 8; anything else, such as 9 or -1, becomes 0.
   */
  public void setPrecision(int newPrecision) {
    if(newPrecision < 0 || newPrecision > 8)
      precision = 0;
    else
      precision = newPrecision;
  }


  public enum ValueType {
    NONE(""),
    INTEGER("Integer"),
    SGTATE("State");

    private final String displayName;

    ValueType(String name) {
      displayName = name;
    }
  }

}
