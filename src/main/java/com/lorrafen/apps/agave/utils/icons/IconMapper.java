/*
 * Picks a default drawable id for a device from one of three code tables, then passes the node
 * name, the context and that id to AgavePrefs.getNodeIcon and returns its result. getIconForType
 * reads the major type and subtype from a DeviceType, getIconForCode uses a plain device code, and
 * getIconForSpecialCode uses a separate set of codes. Codes missing from a table fall back to that
 * table's default icon.
 */
package com.lorrafen.apps.agave.utils.icons;

import android.content.Context;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agaveshared.device.DeviceType;

public class IconMapper {
  private final Context context;

  public IconMapper(Context context) {
    this.context = context;
  }

  public int getIconForType(String name, DeviceType type) {
    return AgavePrefs.getNodeIcon(name, context, getTypeIcon(type));
  }

  public int getIconForCode(String name, int code) {
    return AgavePrefs.getNodeIcon(name, context, getDeviceIcon(code));
  }

  public int getIconForSpecialCode(String name, int code) {
    return AgavePrefs.getNodeIcon(name, context, getSpecialIcon(code));
  }

  /**
   * Switches on the major type first and, for types 1, 4 and 16, on the subtype too; e.g. "1.46"
   * gives type 1, subtype 46 and the fan icon. An unparseable string gets type 1 from DeviceType,
   * and its subtype 0 then yields the switch icon.
   */
  private int getTypeIcon(DeviceType type) {
    switch(type.getType()) {

      case 113:
        return R.drawable.icon_button_switch;

      case 1:
        switch(type.getSubtype()) {
          case 57:
          case 58:
            return R.drawable.icon_lightbulb;

          case 46:
            return R.drawable.icon_fan;

          default:
            return R.drawable.icon_button_switch;
        }

      case 4:
        switch(type.getSubtype()) {
          case 111:
            return R.drawable.icon_door;

          default:
            return R.drawable.icon_lawn_sprinkler;
        }

      case 7:
        return R.drawable.icon_iolinc;

      case 14:
        return R.drawable.icon_window;

      case 5:
        return R.drawable.icon_hvac;

      // Subtypes 1 to 3, 8 to 10 and 17 map to motion sensor or sensor icons; any other subtype of
      // this type gets the default icon.
      case 16:
        switch(type.getSubtype()) {
          case 1:
          case 3:
            return R.drawable.icon_motionsensor;

          case 2:
            return R.drawable.icon_sensor;

          case 8:
          case 9:
          case 10:
            return R.drawable.icon_sensor;

          case 17:
            return R.drawable.icon_sensor;

          default:
            return R.drawable.icon_default_agave;
        }

      case 2:
        return R.drawable.icon_button_switch;

      case 6:
        return R.drawable.icon_default_agave;

      case 3:
        return R.drawable.icon_default_agave;

      case 9:
        return R.drawable.icon_default_agave;

      case 0:
        return R.drawable.icon_default_agave;

      default:
        return R.drawable.icon_default_agave;
    }
  }

  /**
   * Unlike the other tables, unknown special codes fall back to the scene icon, the same icon as
   * code 0.
   */
  private int getSpecialIcon(int code) {
    switch(code) {
      case 14:
        return R.drawable.icon_window;

      case 9996:
        return R.drawable.icon_climate;

      case 16:
        return R.drawable.icon_sensor;

      case 9998:
        return R.drawable.icon_program;

      case 0:
        return R.drawable.icon_scene;

      case 9997:
        return R.drawable.icon_default_agave;

      case 9999:
        return R.drawable.icon_folder;

      case 9995:
        return R.drawable.ic_security_elk;

      default:
        return R.drawable.icon_scene;
    }
  }

  private int getDeviceIcon(int code) {
    switch(code) {
      case 133:
      case 134:
      case 109:
      case 119:
      case 120:
      case 121:
      case 122:
      case 123:
      case 1:
        return R.drawable.icon_button_switch;

      case 2:
        return R.drawable.icon_iolinc;

      case 111:
        return R.drawable.icon_door;

      case 200:
        return R.drawable.icon_outlet;

      case 300:
        return R.drawable.icon_motionsensor;

      case 140:
        return R.drawable.icon_hvac;

      case 7:
      case 104:
      case 118:
      case 185:
        return R.drawable.icon_sensor;

      default:
        // These ranges cover codes not listed as cases: 150 falls in 148 to 179 and gets the
        // sensor icon, while 147 or 142 falls through to the default.
        if((code >= 148 && code <= 179) || code == 137 || code == 138 || (code >= 143 && code <= 146)) {
          return R.drawable.icon_sensor;
        }
        return R.drawable.icon_default_agave;
    }

  }
}
