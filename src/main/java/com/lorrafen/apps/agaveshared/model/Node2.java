package com.lorrafen.apps.agaveshared.model;

import java.util.List;
import java.util.Vector;

/**
 * A controller node as the app keeps it: address, the controller's name and the user's custom
 * name, type and family, the folder (parent) it sits in, its primary node, the flags and the list
 * of its properties (status values such as ST). The device classes in objects extend it.
 */
public class Node2 {

    private String address;
    private String name;
    private String customName;
    private String type;
    private String model;
    private int family;
    private String elkId;
    private String flag;
    private String parent;
    private String primary;
    private boolean enabled = true;
    private Vector<PropertyInfo> properties = new Vector<PropertyInfo>();

    public Node2() { }

    /**
     * Copies every field; the properties are copied into a new list, so the copy can be given
     * other properties without touching the source.
     */
    public Node2(Node2 other) {
        if (other == null)
            return;
        address = other.address;
        name = other.name;
        customName = other.customName;
        type = other.type;
        model = other.model;
        family = other.family;
        elkId = other.elkId;
        flag = other.flag;
        parent = other.parent;
        primary = other.primary;
        enabled = other.enabled;
        properties = (other.properties != null) ? new Vector<PropertyInfo>(other.properties) : null;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The name the controller gives the node.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Falls back to the controller's name while no custom name is set.
     */
    public String getCustomName() {
        if (customName == null) return getName();
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getFamily() {
        return family;
    }

    public void setFamily(int family) {
        this.family = family;
    }

    public String getElkId() {
        return elkId;
    }

    public void setElkId(String elkId) {
        this.elkId = elkId;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    /**
     * Address of the folder (room) holding the node.
     */
    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getPrimary() {
        return primary;
    }

    public void setPrimary(String primary) {
        this.primary = primary;
    }

    /**
     * The display name cut to at most length characters.
     */
    public String getShortName(int length) {
        String label = getCustomName();
        if (label == null) return null;
        return label.substring(0, Math.min(label.length(), length));
    }

    /**
     * Insteon dimmable lighting: the type starts with category 1, e.g. "1.32.65.0".
     */
    public boolean isDimmable() {
        return type != null && type.startsWith("1.");
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Null when the store holds no properties for the node.
     */
    public Vector<PropertyInfo> getProperties() {
        return properties;
    }

    public void setProperties(List<PropertyInfo> properties) {
        if (properties == null)
            this.properties = null;
        else
            this.properties = new Vector<PropertyInfo>(properties);
    }

    public void addProperty(PropertyInfo property) {
        if (properties == null)
            properties = new Vector<PropertyInfo>();
        properties.add(property);
    }

    /**
     * The property with this id, or null when the node has none.
     */
    public PropertyInfo getProperty(String id) {
        if (properties == null || id == null)
            return null;
        for (PropertyInfo p : properties) {
            if (id.equals(p.getId()))
                return p;
        }
        return null;
    }
}
