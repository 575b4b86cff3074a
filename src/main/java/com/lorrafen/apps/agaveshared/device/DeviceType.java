/*
 * Splits a dotted string such as "1.46" into type 1 and subtype 46.
 */
package com.lorrafen.apps.agaveshared.device;

public class DeviceType {
  String[] parts;

  public DeviceType(String deviceType) {
    this.parts = deviceType.split("\\."); // Period is special
  }

  /**
   * A parse failure gives type 1; a missing or bad subtype, as in "7", gives 0.
   */
  public int getType() {
    try {
      return Integer.parseInt(parts[0]);
    } catch(Exception err) {
      return 1;
    }
  }

  public int getSubtype() {
    try {
      return Integer.parseInt(parts[1]);
    } catch(Exception err) {
      return 0;
    }
  }

}
