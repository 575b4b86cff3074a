package com.lorrafen.apps.agaveshared.model;

import java.util.List;
import java.util.Vector;

/**
 * A controller scene (group): address, the controller's name and the user's custom name, the
 * folder (parent) it sits in, flags, and its members. Members linked with type 16 are kept in the
 * node addresses, members of type 32 (or 0) in the group addresses; the member store keeps them
 * under the same two type codes.
 */
public class GroupInfo {

    /**
     * Member type a member row gets when none is given.
     */
    public static final int NODE_MEMBER_TYPE = 16;

    private String address;
    private String name;
    private String customName;
    private String elkId;
    private String group;
    private String flag;
    private String parent;
    private boolean enabled = true;
    private Vector<String> nodeAddresses = new Vector<String>();
    private Vector<String> groupAddresses = new Vector<String>();

    public GroupInfo() { }

    public GroupInfo(GroupInfo other) {
        if (other == null)
            return;
        address = other.address;
        name = other.name;
        customName = other.customName;
        elkId = other.elkId;
        group = other.group;
        flag = other.flag;
        parent = other.parent;
        enabled = other.enabled;
        nodeAddresses = new Vector<String>(other.nodeAddresses);
        groupAddresses = new Vector<String>(other.groupAddresses);
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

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

    /**
     * The display name cut to at most length characters.
     */
    public String getShortName(int length) {
        String label = getCustomName();
        if (label == null) return null;
        return label.substring(0, Math.min(label.length(), length));
    }

    public String getElkId() {
        return elkId;
    }

    public void setElkId(String elkId) {
        this.elkId = elkId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    /**
     * Address of the folder (room) holding the scene.
     */
    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Vector<String> getNodeAddresses() {
        return nodeAddresses;
    }

    /**
     * A null list leaves the scene without members of this type.
     */
    public void setNodeAddresses(List<String> addresses) {
        nodeAddresses = (addresses != null) ? new Vector<String>(addresses) : new Vector<String>();
    }

    public void addNodeAddress(String address) {
        nodeAddresses.add(address);
    }

    public Vector<String> getGroupAddresses() {
        return groupAddresses;
    }

    public void setGroupAddresses(List<String> addresses) {
        groupAddresses = (addresses != null) ? new Vector<String>(addresses) : new Vector<String>();
    }

    public void addGroupAddress(String address) {
        groupAddresses.add(address);
    }

    /**
     * A new list with the members of both types, node members first.
     */
    public Vector<String> getMemberAddresses() {
        Vector<String> members = new Vector<String>(nodeAddresses);
        members.addAll(groupAddresses);
        return members;
    }
}
