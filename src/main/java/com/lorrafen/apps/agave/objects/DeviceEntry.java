/*
 * Plain holder for a device's address, name, description and nullable active flag.
 */
package com.lorrafen.apps.agave.objects;

public class DeviceEntry {
    public String address;
    public String name;
    public Boolean active;

    public String description;
}
