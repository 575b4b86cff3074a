package com.lorrafen.apps.agaveshared.model;

/**
 * One property of a node as the controller reports it: id (ST, OL, BATLVL...), the raw integer
 * value, the controller's formatted text, the unit of measure and the precision (the raw value is
 * the real value times 10^precision), plus the address of the node it belongs to.
 */
public class PropertyInfo {

    private String id;
    private int value;
    private String formatted;
    private String unit;
    private int precision;
    private String address;

    public PropertyInfo() { }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public String getFormatted() {
        return formatted;
    }

    public void setFormatted(String formatted) {
        this.formatted = formatted;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
