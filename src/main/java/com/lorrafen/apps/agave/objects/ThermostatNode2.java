/*
 * Drives a thermostat node. The mode and fan setters validate an index and send CLIMD or CLIFS
 * commands. The setpoint setters build a URL whose format depends on whether the stored controller
 * version starts with "4". The getters turn the CLIMD, CLIFS, CLIHCS, CLISPH, CLISPC and ST
 * properties into ints or display text. raiseSetpoint and lowerSetpoint read the current mode to
 * choose which setpoint to change, then call the setpoint setters. Every command goes through a
 * RequestQueue, and the callback's onSuccess fires only when the response contains "200".
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.net.RequestQueue;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;
import com.lorrafen.lib.callback.MessageListener;

public class  ThermostatNode2 extends ThermostatNode {

    /**
     * Thrown and caught inside setMode and setFanMode to route out-of-range input to the failure
     * callback; it never leaves this class.
     */
    public class InvalidModeException extends Exception {

    }

    /**
     * Indexed by the CLIMD value. Its 14 entries cover exactly the 0 to 13 range that setMode
     * accepts, and the heat (1, 11), cool (2, 12) and auto (3) codes used by raiseSetpoint and
     * lowerSetpoint line up with these names.
     */
    public static final String[] MODE_NAMES =
            {"Off", "Heat on", "Cool on", "Auto", "Aux", "Resume", "Fan Only", "Furnace" ,"Dry Air", "Moist Air", "Auto Changeover", "Energy Save Heat", "Energy Save Cool", "Away" };

    /**
     * Indexed by the CLIHCS value in getHeatCoolStatus, covering values 0 to 11.
     */
    private static final String[] HVAC_STATE_NAMES =
            {"Idle", "Heating", "Cooling", "Fan Only", "Pending Heat", "Pending Cool", "Vent", "Aux Heat",
                    "2nd Stage Heating", "2nd Stage Cooling", "2nd Stage Aux Heat", "3rd Stage Aux Heat"};

    /**
     * Indexed by fan mode; its 8 entries match the 0 to 7 range checked in setFanMode.
     */
    public static final String[] FAN_MODE_NAMES =
            {"Auto", "On", "Auto High", "High", "Auto Medium", "Medium", "Circulation", "Humidity Circulation"};

    public ThermostatNode2(Node2 n, Context context) {
        super(n,context);
    }

    @Override
    public void setMode(final int mode, final ActionCallback callback) {
        try {
            // An out-of-range mode is rejected before any request is built, and the catch below
            // reports it through onFailure.
            if(mode < 0 || mode > 13){ throw new InvalidModeException(); }
            // Unlike the setpoint setters, this path has no leading slash and no 10000 argument.
            RequestQueue rq = new RequestQueue(context, "nodes/" + getAddress() + "/cmd/CLIMD/" + mode, new MessageListener() {
                @Override
                public void onMessage(String result) {
                    if (result != null && result.contains("200")) {
                        if (callback != null)
                            callback.onSuccess();
                    } else if (callback != null)
                        callback.onFailure();
                }
            });
            rq.start();
        }catch (NullPointerException e) {
            // Unlike the door lock, a NullPointerException here also reports failure to the
            // caller.
            if(callback!=null) callback.onFailure();
            AgaveLogger.debug("ZThermostatNode", "Node update failure");

        }
        catch (InvalidModeException ex) {
                if(callback!=null) callback.onFailure();
                AgaveLogger.debug("ZThermostatNode", "Error: Invalid Mode supplied to Thermostat");
        }

    }

    @Override
    public int getMode() {
        try {
            // A missing CLIMD property makes the getValue call throw a NullPointerException, which
            // is caught, so the mode defaults to 3 (Auto). The stack trace is printed only while
            // the application's paused flag is set.
            return getProperty("CLIMD").getValue();
        } catch (NullPointerException e) {
            if (AgaveApplication.getInstance().paused) {
                e.printStackTrace();
            }
            return 3;
        }
    }

    @Override
    public void setFanMode(final int value, final ActionCallback callback) {
        try {
            if (value < 0 || value > 7) {
                throw new InvalidModeException();
            }
            RequestQueue rq = new RequestQueue(context, "nodes/" + getAddress() + "/cmd/CLIFS/" + value, new MessageListener() {
                @Override
                public void onMessage(String result) {
                    if (result != null && result.contains("200")) {
                        if (callback != null)
                            callback.onSuccess();
                    } else if (callback != null)
                        callback.onFailure();
                }
            });
            rq.start();
        } catch (NullPointerException e) {
            if (callback != null) callback.onFailure();
            AgaveLogger.debug("ZThermostatNode", "Node update failure");
            return;
        }
        catch (InvalidModeException ex) {
            if (callback != null) callback.onFailure();
            AgaveLogger.debug("ZThermostatNode", "Error: Invalid Fan Mode supplied to Thermostat");
        }
    }

    @Override
    public String getHeatCoolStatus() {
        try {
            // Returns "n/a" for a missing or negative CLIHCS value; for example, 2 shows
            // "Cooling".
            if(getProperty("CLIHCS")!=null && getProperty("CLIHCS").getValue() >= 0)
                return HVAC_STATE_NAMES[getProperty("CLIHCS").getValue()];
            else return "n/a";
        }
        catch (NullPointerException e) {
            return "n/a";
        }
    }

    @Override
    public int getFanSpeed() {
        try  {
            // A missing CLIFS reads as 0, which FAN_MODE_NAMES shows as "Auto".
            return getProperty("CLIFS").getValue();
        } catch (NullPointerException e) {
            return 0;
        }
    }

    @Override
    public void setHeatSetpoint(int degrees, final ActionCallback callback) {
        try {
            PropertyInfo heatSetpoint = getProperty("CLISPH");
            // The setpoint counts as metric when the unit is "4", and otherwise when the formatted
            // text contains "C". A missing CLISPH, unit or formatted text throws and ends in
            // onFailure.
            boolean isMetric = heatSetpoint.getUnit().equals("4") ? true : heatSetpoint.getFormatted().contains("C");
            // degrees is in the property's raw scaled units, and degreesTrue converts it; for
            // example, 215 at precision 1 becomes 21.5.
            double degreesTrue = degrees;
            if(heatSetpoint.getPrecision() > 0)
                degreesTrue = degreesTrue/Math.pow(10,heatSetpoint.getPrecision());
            // When the version string starts with "4", the raw value goes in the path with query
            // parameters, so 215 metric at precision 1 gives "CLISPH/215?uom=4&prec=1". Otherwise
            // the converted double is used, giving "CLISPH/21.5/4". At precision 0 in imperial
            // units, 70 becomes "CLISPH/70.0" because degreesTrue is a double.
            String url =   "nodes/" + getAddress() + "/cmd/"+ "CLISPH" + "/" + (AgavePrefs.getCurrentIsyVersion(context).startsWith("4")
                    ?  (degrees + (heatSetpoint.getPrecision() > 0 ? ("?" + (isMetric ? "uom=4&" : "") + "prec=" + heatSetpoint.getPrecision()) : ""))
                    : degreesTrue + (isMetric ?  "/4" : ""));
            RequestQueue rq = new RequestQueue(context, url, 10000,
                    new MessageListener() {
                        @Override
                        public void onMessage(String result) {
                            if (result != null && result.contains("200")) {
                                if (callback != null)
                                    callback.onSuccess();
                            } else if (callback != null)
                                callback.onFailure();
                        }
                    });
            rq.start();
        }catch (NullPointerException e) {
            if(callback!=null) callback.onFailure();
            AgaveLogger.debug("ZThermostatNode", "Node update failure");

        }
    }

    @Override
    public String getHeatSetpointText() {
        // Chooses between the scaled raw value and the number in the formatted text. The formatted
        // text is stripped to digits and dots, so text with a decimal point, such as "21.5°C",
        // fails parseInt and leaves runtimePrefSP at 0.
        PropertyInfo sph = getProperty("CLISPH");
        if(sph != null) {
            int heatSP = sph.getValue();
            int runtimePrefSP = 0;
            try {
                runtimePrefSP = Integer.parseInt(sph.getFormatted().replaceAll("[^\\d.]", ""));
            }
            catch(NumberFormatException e) {}
            // With no usable formatted number, shows the scaled raw value: 215 at precision 1
            // gives "21.5" plus the degree sign, and 70 at precision 0 gives "70".
            if(runtimePrefSP == 0) {
                return "" + (sph.getPrecision() > 0 ? (heatSP/ Math.pow(10,sph.getPrecision())):heatSP) +'\u00B0';
            }
            // Falls back to the raw value unless the formatted number equals it or halves to it by
            // integer division.
            if(runtimePrefSP != heatSP && runtimePrefSP/2 != heatSP)  {
                return "" + (sph.getPrecision() > 0 ? (heatSP/Math.pow(10,sph.getPrecision())) :heatSP) + '\u00B0';
            }
            // Raw 70 with formatted "70°F" shows "70" and the degree sign.
            if(heatSP == runtimePrefSP) {
                return runtimePrefSP + "\u00B0";
            }
            // Reached only when the formatted number halves to the raw value; for example, raw 35
            // with formatted "70" shows 70.
            return Integer.valueOf((int)Double.parseDouble(sph.getFormatted().replaceAll("[^\\d.]", ""))) + "\u00B0";
        }
        return "NA";
    }


    @Override
    public void setCoolSetpoint(int degrees, final ActionCallback callback) {
        try {
            PropertyInfo coolSetpoint = getProperty("CLISPC");
            boolean isMetric = coolSetpoint.getUnit().equals("4") ? true : coolSetpoint.getFormatted().contains("C");
            double degreesTrue = degrees;
            if(coolSetpoint.getPrecision() > 0)
                degreesTrue = degreesTrue/Math.pow(10,coolSetpoint.getPrecision());
            // Same URL rules as setHeatSetpoint, applied to CLISPC.
            String url =   "nodes/" + getAddress() + "/cmd/"+ "CLISPC" + "/" + (AgavePrefs.getCurrentIsyVersion(context).startsWith("4")
                    ?  (degrees + (coolSetpoint.getPrecision() > 0 ? ("?" + (isMetric ? "uom=4&" : "") + "prec=" + coolSetpoint.getPrecision()) : ""))
                    : degreesTrue + (isMetric ? "/4" : ""));
            RequestQueue rq = new RequestQueue(context, url, 10000, new MessageListener() {
                @Override
                public void onMessage(String result) {
                    if (result != null && result.contains("200")) {
                        if (callback != null)
                            callback.onSuccess();
                    } else if (callback != null)
                        callback.onFailure();
                }
            });
            rq.start();
        }catch (NullPointerException e) {
            if(callback != null) callback.onFailure();
            AgaveLogger.debug("ZThermostatNode", "Node update failure");

        }
    }

    @Override
    public String getCoolSetpointText() {
        // Same decision steps as getHeatSetpointText, but in doubles. Precision 0 therefore prints
        // "70.0", and the equal case also prints "70.0". The halving test uses real division, so
        // 71 halves to 35.5 and matches no whole raw value.
        PropertyInfo scp = getProperty("CLISPC");
        if(scp !=null) {
            double coolSP = scp.getValue();
            double runtimePrefSP = 0;
            try {
                runtimePrefSP = Integer.parseInt(scp.getFormatted().replaceAll("[^\\d.]", ""));
            }
            catch(NumberFormatException e) {}
            if(runtimePrefSP == 0) {
                return "" + (scp.getPrecision() > 0 ? (coolSP/Math.pow(10,scp.getPrecision())):coolSP) +'\u00B0' ;
            }
            if(runtimePrefSP != coolSP && runtimePrefSP/2 != coolSP )  {
                return "" + (scp.getPrecision() > 0 ? (coolSP/Math.pow(10,scp.getPrecision())):coolSP) + '\u00B0';
            }
            if(coolSP == runtimePrefSP) {
                return runtimePrefSP + "\u00B0";
            }
            return Integer.valueOf((int)Double.parseDouble(scp.getFormatted().replaceAll("[^\\d.]", ""))) + "\u00B0";
        }
        return "NA";
    }

    @Override
    public String getTemperatureText() {
        PropertyInfo st = getProperty("ST");
        if(st != null) {
            // Raw 723 at precision 1 shows "72.3" and the degree sign; a missing ST gives "N/A".
            return "" + (st.getPrecision() > 0 ? (st.getValue()/Math.pow(10,st.getPrecision())):st.getValue()) + '\u00B0';
        }
        return "N/A";
    }

    @Override
    public void raiseSetpoint(int amount, Boolean cool, final ActionCallback callback) {
        // Modes 1 and 11 adjust heat, modes 2 and 12 adjust cool, and mode 3 is auto; any other
        // mode sends nothing and never calls the callback. With precision above 0, each step is 5
        // raw units, so amount 1 at precision 1 moves the setpoint by 0.5.
        if(getMode() == 1 || getMode() == 11) {
            PropertyInfo heat = getProperty("CLISPH");
            setHeatSetpoint(getHeatSetpoint() + (heat.getPrecision() > 0 ? amount*5 : amount), callback);
        }
        else if(getMode() == 2 || getMode() == 12) {
            PropertyInfo coolProperty = getProperty("CLISPC");
            setCoolSetpoint(getCoolSetpoint() + (coolProperty.getPrecision() > 0 ? amount*5 : amount), callback);
        }
        else if(getMode() == 3) {
            // auto mode: adjust the setpoint selected by cool, or both when it is null
            PropertyInfo coolProperty = getProperty("CLISPC");
            PropertyInfo heatProperty = getProperty("CLISPH");
            if(cool != null ) {
                if(cool) {
                    setCoolSetpoint(getCoolSetpoint() + (coolProperty.getPrecision() > 0 ? amount*5 : amount), callback);
                }
                else if(!cool) {
                    setHeatSetpoint(getHeatSetpoint() + (heatProperty.getPrecision() > 0 ? amount*5 : amount), callback);
                }
            }
            else {
                // Both requests share one callback, so it can be called twice, once per response.
                setCoolSetpoint(getCoolSetpoint() + (coolProperty.getPrecision() > 0 ? amount*5 : amount), callback);
                setHeatSetpoint(getHeatSetpoint() + (heatProperty.getPrecision() > 0 ? amount*5 : amount), callback);
            }
        }
    }

    @Override
    public void lowerSetpoint(int amount, Boolean cool, final ActionCallback callback) {
        // Mirror of raiseSetpoint that subtracts the same amounts.
        if(getMode() == 1 || getMode() == 11) {
            PropertyInfo heat = getProperty("CLISPH");
            setHeatSetpoint(getHeatSetpoint() - (heat.getPrecision() > 0 ? amount*5 : amount), callback);
        }
        else if(getMode() == 2  || getMode() == 12) {
            PropertyInfo coolProperty = getProperty("CLISPC");
            setCoolSetpoint(getCoolSetpoint() - (coolProperty.getPrecision() > 0 ? amount*5 : amount), callback);
        }
        else if(getMode() == 3) {
            // auto mode: adjust the setpoint selected by cool, or both when it is null
            PropertyInfo coolProperty = getProperty("CLISPC");
            PropertyInfo heatProperty = getProperty("CLISPH");
            if(cool != null ) {
                if(cool) {
                    setCoolSetpoint(getCoolSetpoint() - (coolProperty.getPrecision() > 0 ? amount*5 : amount), callback);
                }
                else if(!cool) {
                    setHeatSetpoint(getHeatSetpoint() - (heatProperty.getPrecision() > 0 ? amount*5 : amount), callback);
                }
            }
            else {
                setCoolSetpoint(getCoolSetpoint() - (coolProperty.getPrecision() > 0 ? amount*5 : amount), callback);
                setHeatSetpoint(getHeatSetpoint() - (heatProperty.getPrecision() > 0 ? amount*5 : amount), callback);
            }
        }
    }
}
