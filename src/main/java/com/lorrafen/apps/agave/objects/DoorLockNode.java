/*
 * Controls a lock node through RequestQueue commands and maps its properties to state and label
 * text. lock and unlock send the SECMD command with 1 or 0 and report through ActionCallback,
 * treating a response that contains "200" as success. The state checks compare the ST property
 * with 100 (locked), 0 (unlocked), 101 (unknown) and 102 (jammed). The on label shows the battery
 * level, and the off label shows text for the last ALARM code.
 */
package com.lorrafen.apps.agave.objects;

import android.content.Context;

import com.lorrafen.apps.agave.net.RequestQueue;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.lib.callback.MessageListener;

public class DoorLockNode extends LockNode {
    /**
     * Property keys read by the label methods: BATLVL feeds getOnLabel and ALARM feeds
     * getOffLabel.
     */
    private final String batteryLevelKey = "BATLVL";
    private final String alarmKey = "ALARM";

    public DoorLockNode(Node2 n, Context context) {
        super(n, context);
    }


    @Override
    public void lock(final ActionCallback callback) {
        try {
            // Sends SECMD with argument 1 to /nodes/<address>/cmd. Any response text containing
            // "200" counts as success, and anything else, including null, counts as failure. With
            // a null callback the result is dropped.
            RequestQueue rq = new RequestQueue(context, "/nodes/" + getAddress()+"/cmd/"+ "SECMD"+"/1", 10000,
                    new MessageListener() {
                        @Override
                        public void onMessage(String result) {
                            if(callback!=null) {
                                if (result != null && result.contains("200")) {
                                    callback.onSuccess();
                                } else callback.onFailure();
                            }
                        }
                    }
            );
            rq.start();
        }catch (NullPointerException e) {
            // A NullPointerException while building or starting the request is only logged; the
            // callback is not called, so the caller gets neither success nor failure.
            AgaveLogger.debug("ZWaveDoorLockNode", "Node update failure");
        }
    }

    @Override
    public void unlock(final ActionCallback callback) {
        try {
            // Mirror of lock with argument 0, with the same success test and error handling.
            RequestQueue rq = new RequestQueue(context, "/nodes/" + getAddress() + "/cmd/" + "SECMD" + "/0", 10000,
                    new MessageListener() {
                        @Override
                        public void onMessage(String result) {
                            if(callback!=null) {
                                if (result != null && result.contains("200")) {
                                    callback.onSuccess();
                                } else callback.onFailure();
                            }
                        }
                    });
            rq.start();
        }catch (NullPointerException e) {
            AgaveLogger.debug("ZWaveDoorLockNode", "Node update failure");
        }
    }

    @Override
    public Boolean isLocked () {
        // ST 100 means locked. When ST is missing, or holds a value other than 0, 100, 101 or 102,
        // all four state checks return false.
        if (getProperty("ST") != null)
            return getProperty("ST").getValue() == 100;
        else
            return false;
    }

    @Override
    public Boolean isUnlocked() {
        if(getProperty("ST") != null)
            return getProperty("ST").getValue() == 0;
        else
            return false;
    }

    @Override
    public Boolean isJammed() {
        if (getProperty("ST") != null)
            return getProperty("ST").getValue() == 102;
        else
            return false;
    }

    @Override
    public Boolean isUnknown() {
        if(getProperty("ST") != null)
            return getProperty("ST").getValue() == 101;
        else
            return false;
    }

    @Override
    public String getOnLabel(){
        // Battery text: 100 gives "Full", 0 gives "Empty", 57 gives "57%", and a missing property
        // gives "NA".
        if(getProperty(batteryLevelKey) != null) {
            if(getProperty(batteryLevelKey).getValue() == 100) {
                return "Full";
            }
            else if(getProperty(batteryLevelKey).getValue() == 0) {
                return "Empty";
            }
            return getProperty(batteryLevelKey).getValue() + "%";
        }
        else
            return "NA";
    }

    @Override
    public String getOffLabel() {
        // Stays empty when ALARM is missing or at most 0, so no alarm text is shown.
        String result ="";
        if(getProperty(alarmKey) != null && getProperty(alarmKey).getValue() > 0) {
            // Codes 1 to 27 map to event text except 18, which, like any code above 27, falls to
            // "Status Unknown"; for example, 9 yields "Remotely Unlocked".
            switch(getProperty(alarmKey).getValue()){
                case 1: result = "Master Code Changed"; break;
                case 2: result = "Tamper Code Entry Limit"; break;
                case 3: result = "Escutcheon Removed"; break;
                case 4: result = "Key/Manually Locked"; break;
                case 5: result = "Locked by Touch"; break;
                case 6: result = "Key/Manually Unlocked"; break;
                case 7: result = "Remote Locking Jammed Bolt"; break;
                case 8: result = "Remotely Locked"; break;
                case 9: result = "Remotely Unlocked"; break;
                case 10: result = "Deadbolt Jammed"; break;
                case 11: result = "Battery Too Low to Operate"; break;
                case 12: result = "Critical Low Battery"; break;
                case 13: result = "Low Battery"; break;
                case 14: result = "Automatically Locked"; break;
                case 15: result = "Automatic Locking Jammed Bolt"; break;
                case 16: result = "Remotely Power Cycled"; break;
                case 17: result = "Lock Handling Completed"; break;
                case 19: result = "User Deleted"; break;
                case 20: result = "User Added"; break;
                case 21: result = "Duplicate PIN"; break;
                case 22: result = "Jammed Bolt by Locking with Keypad"; break;
                case 23: result = "Locked by Keypad"; break;
                case 24: result = "Unlocked by Keypad"; break;
                case 25: result = "Keypad Attempt outside Schedule"; break;
                case 26: result = "Hardware Failure"; break;
                case 27: result = "Factory Reset"; break;
                default: result = "Status Unknown";
            }
        }
        return result;
    }
}
