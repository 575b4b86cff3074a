/*
 * Represents a thermostat node that turns its properties into display text and sends mode, fan and
 * setpoint commands. The properties are loaded from the local property store by address at
 * construction. Each setter checks its range, builds a "nodes/<address>/cmd/<command>/<value>"
 * request and reports through the ActionCallback. Range failures and NullPointerExceptions are
 * caught inside the setter and become onFailure plus a debug log. raiseSetpoint and lowerSetpoint
 * read the current mode and setpoints through the getters, then call the setpoint setters with an
 * offset from those values.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.net.RequestQueue;
import com.lorrafen.apps.agave.data.store.PropertyDataSource;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;
import com.lorrafen.lib.callback.MessageListener;

public class ThermostatNode extends Node2 {
    /**
     * Eight labels, one for each CLIMD value that setMode accepts, 0 to 7.
     */
    public static final String MODES[] = {"Off","Heat","Cool","Auto","Fan Only","Program Auto","Program Heat","Program Cool"};
    /**
     * Indexed by CLIHCS in getHeatCoolStatus, which checks the index against this array's length.
     */
    private static final String HEAT_COOL_STATES[] = {"Idle","Heat on","Cool on"};
    public static final String FAN_MODES[] = {"On","Auto"};


    final Context context;
    private final PropertyDataSource propertyStore;

    public ThermostatNode(Node2 node, Context context) {
        super(node);
        this.context = context;
        propertyStore = new PropertyDataSource(this.context);
        // Loads the properties that the getters below read, looked up in the local store by this
        // node's address.
        setProperties(propertyStore.listNodeProperties(this.getAddress()));

    }

    public void setMode(final int newMode, final ActionCallback callback) {
        try {
            // An out-of-range mode never reaches the network; it jumps to the
            // InvalidValueException handler below.
            if (newMode<0 || newMode>7)
                throw new InvalidValueException();


            new RequestQueue(context, "nodes/" + this.getAddress() + "/cmd/CLIMD/" + newMode, new MessageListener() {

                @Override
                public void onMessage(String response) {
                    // Only a reply exactly equal to "200" counts as success here. The setpoint
                    // setters, by contrast, accept any reply that contains "200".
                    if (response.contentEquals("200")) {
                        if (callback != null)
                            callback.onSuccess();

                    } else {
                        if (callback != null)
                            callback.onFailure();
                    }
                }
            }).start();
        } catch (NullPointerException ex) {
            if (callback != null)
                callback.onFailure();
            AgaveLogger.debug("ThermostatNode", "Node update failure");

        } catch (InvalidValueException error) {
            if (callback != null)
                callback.onFailure();
            AgaveLogger.debug("ThermostatNode", "Error: Invalid Mode supplied to Thermostat");
        }

    }

    /**
     * Expects CLIMD to be present, because the result of getProperty is dereferenced directly.
     */
    public int getMode() {
        return getProperty("CLIMD").getValue();
    }

    public void setFanMode(final int newMode, final ActionCallback callback) {
        try {
            // Accepts only 7 or 8. getFanSpeed returns 8 when CLIFS is missing.
            if (newMode<7 || newMode>8)
                throw new InvalidValueException();


            new RequestQueue(context, "nodes/" + this.getAddress() + "/cmd/CLIFS/" + newMode, new MessageListener() {

                @Override
                public void onMessage(String response) {
                    if (response.contentEquals("200")) {
                        if (callback != null)
                            callback.onSuccess();

                    } else {
                        if (callback != null)
                            callback.onFailure();
                    }
                }
            }).start();
        } catch (NullPointerException ex) {
            if (callback != null)
                callback.onFailure();
            AgaveLogger.debug("ThermostatNode", "Node update failure");

        } catch (InvalidValueException error) {
            if (callback != null)
                callback.onFailure();
            AgaveLogger.debug("ThermostatNode", "Error: Invalid Fan Mode supplied to Thermostat");
        }
    }

    public String getHumidityText() {
        try {
            // A zero or negative humidity is treated like a missing reading and gives "n/a".
            if (getProperty("CLIHUM")!=null && getProperty("CLIHUM").getValue()>0)
                return getProperty("CLIHUM").getValue() + UnitLabel.getUnitSymbol(getProperty("CLIHUM").getUnit());
        } catch (NullPointerException ex) {

        }

        return "n/a";

    }


    /**
     * Returns one of three values: null when CLIFRS is missing, otherwise whether its value is
     * positive.
     */
    public Boolean isFanOn() {
        try {
            if (getProperty("CLIFRS")!=null)
                return getProperty("CLIFRS").getValue()>0 ? true : false;
        } catch (NullPointerException ex) {

        }

        return null;

    }


    /**
     * A missing, negative or unlisted CLIHCS gives "n/a"; other values index HEAT_COOL_STATES.
     */
    public String getHeatCoolStatus() {
        try {
            if (getProperty("CLIHCS")!=null && getProperty("CLIHCS").getValue()>=0
                    && getProperty("CLIHCS").getValue()<HEAT_COOL_STATES.length)
                return HEAT_COOL_STATES[getProperty("CLIHCS").getValue()];
        } catch (NullPointerException ex) {}

        return "n/a";
    }


    /**
     * -1 means unknown, a missing or negative CLIHCS, which makes getHeatCoolStatus return "n/a".
     */
    public int getHeatCoolIndex() {
        try {
            // Values at or past the length of HEAT_COOL_STATES are returned as they are, whereas
            // getHeatCoolStatus maps them to "n/a".
            if (getProperty("CLIHCS")!=null && getProperty("CLIHCS").getValue()>=0)
                return getProperty("CLIHCS").getValue();
        } catch (NullPointerException ex) {}

        return -1;
    }
    public int getFanSpeed() {
        try {
            return getProperty("CLIFS").getValue();
        } catch (NullPointerException ex) {
        }

        return 8;   //this is error/not found

    }

    /**
     * Accepts raw units from 0 to 255. Any other value fails through the callback without sending
     * a request.
     */
    void setHeatSetpoint(final int heatSetpoint, final ActionCallback callback) {
        try {
            if (heatSetpoint < 0 || heatSetpoint > 255)
                throw new InvalidValueException();


            new RequestQueue(context, "nodes/" + this.getAddress() + "/cmd/CLISPH/" + Math.min(255, heatSetpoint), new MessageListener() {

                @Override
                public void onMessage(String response) {
                    if (response.contains("200")) {
                        if (callback != null)
                            callback.onSuccess();
                    } else {
                        if (callback != null)
                            callback.onFailure();
                    }
                }
            }).start();
        } catch (NullPointerException ex) {
            if (callback != null)
                callback.onFailure();
            AgaveLogger.debug("ThermostatNode", "Node update failure");

        } catch (InvalidValueException error) {
            if (callback != null)
                callback.onFailure();
            AgaveLogger.debug("ThermostatNode", "Error: Invalid Heat Point supplied to Thermostat : " + heatSetpoint);
        }
    }

    public String getHeatSetpointText() {

        // Chooses between the halved raw value and the formatted text by comparing the raw value
        // with the digits of the formatted text. For value 141 with "70.5°", the digits give 705;
        // that matches neither test, so the result is 141/2, "70°". For value 35 with "70", half
        // of 70 is 35, so the formatted number "70°" is used. For value 70 with "70", the values
        // match directly and the result is "35°". Expects CLISPH to be present.
        PropertyInfo property = getProperty("CLISPH");
        int value = property.getValue();
        int degrees = 0;


        try {
            // Keeps only digits, so "70.5" becomes 705. If there are no digits, or the number is
            // too large for an int, degrees stays at 0.
            degrees = Integer.parseInt(property.getFormatted().replaceAll("[^\\d]", ""));
        } catch (NumberFormatException ignored) {
        }
        if (degrees == 0)
            return (value / 2) + "\u00B0";
        else if (degrees == value || degrees/2==value) {
            if (value == degrees)
                return degrees/2 + "\u00B0";
            else
                return (int) Double.parseDouble(property.getFormatted().replaceAll("[^\\d.]", "")) + "\u00B0";
        }
        else
            return (value / 2) + "\u00B0";


    }
    public int getHeatSetpoint() {

        try {
            return getProperty("CLISPH").getValue();
        } catch (Exception ex) {
            // The stack trace is printed only when the application's paused flag is set; either
            // way the method returns 0.
            if (AgaveApplication.getInstance().paused)
                ex.printStackTrace();
        }

        return 0;


    }

    /**
     * Same contract as setHeatSetpoint, sent as CLISPC.
     */
    void setCoolSetpoint(final int coolSetpoint, final ActionCallback callback) {
        try {
            if (coolSetpoint < 0 || coolSetpoint > 255)
                throw new InvalidValueException();


            new RequestQueue(context, "nodes/" + this.getAddress() + "/cmd/CLISPC/" + Math.min(255, coolSetpoint), new MessageListener() {

                @Override

                public void onMessage(String response) {
                    if (response.contains("200")) {
                        if (callback != null)
                            callback.onSuccess();
                    } else {
                        if (callback != null)
                            callback.onFailure();
                    }
                }
            }).start();
        } catch (NullPointerException ex) {
            if (callback != null)
                callback.onFailure();
            AgaveLogger.debug("ThermostatNode", "Node update failure");

        } catch (InvalidValueException error) {
            if (callback != null)
                callback.onFailure();
            AgaveLogger.debug("ThermostatNode", "Error: Invalid Heat Point supplied to Thermostat : " + coolSetpoint);
        }
    }

    public String getCoolSetpointText() {

        // Applies the same selection as getHeatSetpointText to CLISPC, which must be present.
        PropertyInfo property = getProperty("CLISPC");
        int value = property.getValue();
        int degrees = 0;


        try {
            degrees = Integer.parseInt(property.getFormatted().replaceAll("[^\\d]", ""));
        } catch (NumberFormatException ignored) {
        }
        if (degrees == 0)
            return (value / 2) + "\u00B0";
        else if (degrees == value || degrees/2==value) {
            if (value == degrees)
                return degrees/2 + "\u00B0";
            else
                return (int) Double.parseDouble(property.getFormatted().replaceAll("[^\\d.]", "")) + "\u00B0";
        }
        else
            return (value / 2) + "\u00B0";

    }

    public int getCoolSetpoint() {
        // Any failure, including a missing CLISPC, returns 0.
        try {
            return getProperty("CLISPC").getValue();
        } catch (Exception ex) {
            if (AgaveApplication.getInstance().paused)
                ex.printStackTrace();
        }

        return 0;
    }


    public String getTemperatureText() {
        PropertyInfo property = getProperty("ST");
        // Prefers the formatted text. An empty formatted string falls back to the raw value
        // halved.
        if (property != null) {
            if (!property.getFormatted().equals("")) {
                try {

                    // Strips everything except digits and dots. For example, "72.5°F" gives 72.5
                    // and shows "72.5°", while "72.0" shows "72°". Text with no digits fails to
                    // parse and gives "N/A".
                    double temp = Double.parseDouble(property.getFormatted().replaceAll("[^\\d.]", ""));

                    if (temp - (int) temp > .0)
                        return temp + "\u00B0";
                    else
                        return ((int) temp) + "\u00B0";
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                    return "N/A";
                }

            } else {
                // For example, raw 145 gives "72.5°" and raw 144 gives "72°".
                double temp = property.getValue() / 2.0;
                if (temp - (int) temp > 0.)
                    return temp + "\u00B0";
                else
                    return (int) temp + "\u00B0";
            }
        }


        return "N/A";

    }

    public String getStatusText(int context) {

        return getTemperatureText();

    }

    // setpoints are sent in half-degree steps, so each degree is two units
    public void raiseSetpoint(int value, Boolean isCool, ActionCallback callback) {
        // Modes 1 and 6 (Heat, Program Heat) move the heat setpoint, and modes 2 and 7 (Cool,
        // Program Cool) move the cool setpoint. Modes 3 and 5 (Auto, Program Auto) move one or
        // both. Other modes send nothing and never call the callback. For example, value 1 with
        // heat setpoint 140 sends 142.
        if (getMode() == 1 || getMode() == 6)
            setHeatSetpoint(getHeatSetpoint() + (2 * value), callback);
        else if (getMode() == 2 || getMode() == 7)
            setCoolSetpoint(getCoolSetpoint() + (2 * value), callback);
        else if (getMode() == 3 || getMode() == 5) {
            if (isCool != null) {
                if (isCool)
                    setCoolSetpoint(getCoolSetpoint() + (2 * value), callback);
                else if (!isCool)
                    setHeatSetpoint(getHeatSetpoint() + (2 * value), callback);
            } else {
                // With isCool null, both setpoints move, so the callback can be called twice.
                setCoolSetpoint(getCoolSetpoint() + (2 * value), callback);
                setHeatSetpoint(getHeatSetpoint() + (2 * value), callback);
            }
        }
    }

    public void lowerSetpoint(int value, Boolean isCool, ActionCallback callback) {
        // Mirrors raiseSetpoint with the offset subtracted. A result below 0 fails in the setter
        // without sending a request.
        if (getMode() == 1 || getMode() == 6)
            setHeatSetpoint(getHeatSetpoint() - (2 * value), callback);
        else if (getMode() == 2 || getMode() == 7)
            setCoolSetpoint(getCoolSetpoint() - (2 * value), callback);
        else if (getMode() == 3 || getMode() == 5) {
            if (isCool != null) {
                if (isCool)
                    setCoolSetpoint(getCoolSetpoint() - (2 * value), callback);
                else if (!isCool)
                    setHeatSetpoint(getHeatSetpoint() - (2 * value), callback);
            } else {
                setCoolSetpoint(getCoolSetpoint() - (2 * value), callback);
                setHeatSetpoint(getHeatSetpoint() - (2 * value), callback);
            }
        }
    }


    /**
     * Thrown and caught only inside this class's setters, to route range failures to onFailure.
     */
    public class InvalidValueException extends Exception {
    }
}
