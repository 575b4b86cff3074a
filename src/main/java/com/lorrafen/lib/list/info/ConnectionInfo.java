package com.lorrafen.lib.list.info;

/**
 * A named endpoint record: name, address, id and flag. The room store keeps a controller folder
 * in it: name is the folder's display name, address its address, id the row id and flag the
 * folder flag.
 */
public class ConnectionInfo {

    private String name;
    private String address;
    private int id;
    private int flag;

    public ConnectionInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddressText() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    /**
     * The address a record is looked up by, which is the one held in address.
     */
    public String getAddress() {
        return address;
    }
}
