package com.lorrafen.apps.agaveshared.model;

public class Property {
  public static String[] typeNames = {"", "INTEGER", "STATE"};
  private int propertyId;
  private int nodeId;
  private String name;
  private int minValue;
  private int maxValue;
  private String unit;
  private String alias;
  private int level;

  public Property() { }

  /**
   * The alias is copied through getAliasOrName, so copying a property that has no alias stores its
   * name as the copy's alias.
   */
  public Property(Property other) {
    propertyId = other.getPropertyId();
    name = other.getName();
    nodeId = other.getNodeId();
    minValue = other.getMinValue();
    maxValue = other.getMaxValue();
    level = other.getLevel();
    unit = other.getUnit();
    alias = other.getAliasOrName();
  }

  public int getPropertyId() {
    return propertyId;
  }

  public void setPropertyId(int newPropertyId) {
    propertyId = newPropertyId;
  }

  public int getMinValue() {
    return minValue;
  }

  public void setMinValue(int newMinValue) {
    minValue = newMinValue;
  }

  public String getUnit() {
    return unit;
  }

  public void setUnit(String newUnit) {
    this.unit = newUnit;
  }

  public String getName() {
    return name;
  }

  public void setName(String newName) {
    this.name = newName;
  }

  /**
   * Falls back to the name while no alias is set.
   */
  public String getAliasOrName() {
    if(alias == null) return getName();
    return alias;
  }

  public void setAlias(String newAlias) {
    this.alias = newAlias;
  }

  public int getNodeId() {
    return nodeId;
  }

  public void setNodeId(int newNodeId) {
    this.nodeId = newNodeId;
  }

  public int getMaxValue() {
    return maxValue;
  }

  public void setMaxValue(int newMaxValue) {
    this.maxValue = newMaxValue;
  }

  /**
   * Combines node and property ids. For example, node 12 with property 3 gives "12_3".
   */
  public String getKey() {
    return nodeId + "_" + propertyId;
  }

  public int getLevel() { return level; }

  /**
   * Values outside 0 to 8 become 0, so both 9 and -1 store 0.
   */
  public void setLevel(int newLevel) {
    if(newLevel < 0 || newLevel > 8)
      level = 0;
    else
      level = newLevel;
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
