/*
 * Takes the fields of one parsed event and passes them on. While the application is not yet ready,
 * it first records the event's node in the shared application flags. It then switches on the
 * control code and wraps all six values in a new ConnectionEvent for the chosen listener method.
 * With no listener, it calls logEvent with a label fixed for that code, or, for "_1" and "_5", a
 * label chosen by the action. The class keeps no state of its own apart from TAG.
 */
package com.lorrafen.lib.event;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.lib.callback.ConnectionListener;
import com.lorrafen.lib.list.ConnectionEvent;

import java.util.Map;

/**
 * Routes a parsed event by its control code to exactly one ConnectionListener callback. With no
 * listener, it logs the event instead. Each callback is named after the label logged for its
 * code, for example "_1" to onTrigger.
 */
public class EventDispatcher {

    /**
     * Tag given to AgaveLogger.info for every line logEvent writes; being static, one value is
     * shared by all calls.
     */
    protected static String TAG = "ReaderTools";

    /**
     * Returns nothing and never throws on purpose. mControl must not be null, because a Java
     * switch on a null String throws NullPointerException; with a null listener, the same holds
     * for mAction under "_1" and "_5". Each branch builds its own ConnectionEvent, so a listener
     * gets one object per event.
     */
    public static void dispatch(
            int    seqNumber,
            String mControl,
            String mAction,
            String mNode,
            Map<String, String> mAttributes,
            String mFmtAct,
            ConnectionListener listener) {

        // This runs before the switch, so every event marks its node, including unknown codes. The
        // node is used as the key with the value true, and a node seen twice just sets true again.
        // Once ready is true, nothing more is added here.
        if (!AgaveApplication.getInstance().ready) {
            AgaveApplication.getInstance().flags.put(mNode, true);
        }


        // String cases compare with equals, so matching is exact and case-sensitive: "st" or "_01"
        // go to default rather than to "ST" or "_1".
        switch (mControl) {

            // The log shows the word "Heartbeat" in place of the raw code "_0", while the raw
            // action is still logged.
            case "_0":       // HEARTBEAT
                if (listener != null) {
                    listener.onHeartbeat(   new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "Heartbeat", mAction, mNode, mAttributes);
                }
                break;

            // "ST" is the only named case that logs its raw code, not a descriptive label.
            case "ST":
                if (listener != null) {
                    listener.onStatus(      new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, mControl, mAction, mNode, mAttributes);
                }
                break;

            // The listener gets every trigger, whatever its action; without a listener, only
            // actions "0" to "3" are logged.
            case "_1":       // TRIGGER
                if (listener != null) {
                    listener.onTrigger(     new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    // The logged action is replaced by a label and the raw value is dropped: "0",
                    // "1" and "2" all log "Program", and "3" logs "Button Press". Any other
                    // action, for example "7", falls to default and logs nothing at all.
                    switch(mAction) {
                        case "0":
                            logEvent(seqNumber, "Trigger", "Program", mNode, mAttributes);
                            break;
                        case "1":
                            logEvent(seqNumber, "Trigger", "Program", mNode, mAttributes);
                            break;
                        case "2":
                            logEvent(seqNumber, "Trigger", "Program", mNode, mAttributes);
                            break;
                        case "3":
                            logEvent(seqNumber, "Trigger", "Button Press", mNode, mAttributes);
                            break;
                        default:
                            break;
                    }
                }
                break;

            // From "_2" through "_23" every case has the same shape: one listener method, or a log
            // line with a fixed label and the raw action.
            case "_2":
                if (listener != null) {
                    listener.onProtocol(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "Protocol", mAction, mNode, mAttributes);
                }
                break;

            case "_3":
                if (listener != null) {
                    listener.onNodesUpdate(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "Nodes Update", mAction, mNode, mAttributes);
                }
                break;

            case "_4":
                if (listener != null) {
                    listener.onSystemConfig(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "System Config", mAction, mNode, mAttributes);
                }
                break;

            // The listener receives the raw action; only the log path reads the action as a
            // busy/idle flag.
            case "_5":       // SYSTEM STATUS
                if (listener != null) {
                    listener.onSystemStatus(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    // Only the exact action "1" logs "Busy". Every other value, including "0" and
                    // "", logs "Idle".
                    switch(mAction) {
                        case "1":
                            logEvent(seqNumber, "System Status", "Busy", mNode, mAttributes);
                            break;
                        default:
                            logEvent(seqNumber, "System Status", "Idle", mNode, mAttributes);
                            break;
                    }
                }
                break;

            case "_6":
                if (listener != null) {
                    listener.onInternet(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "Internet", mAction, mNode, mAttributes);
                }
                break;

            case "_7":
                if (listener != null) {
                    listener.onProgress(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "Progress", mAction, mNode, mAttributes);
                }
                break;

            case "_8":
                if (listener != null) {
                    listener.onSecurity(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "Security", mAction, mNode, mAttributes);
                }
                break;

            case "_9":
                if (listener != null) {
                    listener.onAlert(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "Alert", mAction, mNode, mAttributes);
                }
                break;

            case "_10":
                if (listener != null) {
                    listener.onElectricity(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "Electricity", mAction, mNode, mAttributes);
                }
                break;

            case "_11":
                if (listener != null) {
                    listener.onClimate(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "Climate", mAction, mNode, mAttributes);
                }
                break;

            case "_12":
                if (listener != null) {
                    // The label is logged exactly as written, slash included.
                    listener.onAmiSep(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "AMI/SEP", mAction, mNode, mAttributes);
                }
                break;

            case "_13":
                if (listener != null) {
                    listener.onExternalEnergyMonitor(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "External Energy Monitor", mAction, mNode, mAttributes);
                }
                break;

            case "_14":
                if (listener != null) {
                    listener.onUpbLinker(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "UPB Linker", mAction, mNode, mAttributes);
                }
                break;

            case "_15":
                if (listener != null) {
                    listener.onUpbAdder(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "UPB Adder", mAction, mNode, mAttributes);
                }
                break;

            case "_16":
                if (listener != null) {
                    listener.onUpbStatus(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "UPB Status", mAction, mNode, mAttributes);
                }
                break;

            case "_17":
                if (listener != null) {
                    listener.onGasMeter(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "Gas Meter", mAction, mNode, mAttributes);
                }
                break;

            case "_18":
                if (listener != null) {
                    listener.onZigbee(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "Zigbee", mAction, mNode, mAttributes);
                }
                break;

            case "_19":
                if (listener != null) {
                    listener.onElk(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "ELK", mAction, mNode, mAttributes);
                }
                break;

            case "_20":
                if (listener != null) {
                    listener.onDeviceLinker(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "Device Linker", mAction, mNode, mAttributes);
                }
                break;

            case "_21":
                if (listener != null) {
                    // The callback is onZWave, while the logged label is "Z-Wave".
                    listener.onZWave(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "Z-Wave", mAction, mNode, mAttributes);
                }
                break;

            case "_22":
                if (listener != null) {
                    listener.onBilling(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "Billing", mAction, mNode, mAttributes);
                }
                break;

            case "_23":
                if (listener != null) {
                    listener.onPortal(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, "Portal", mAction, mNode, mAttributes);
                }
                break;

            // Reached for "" and for any code not listed, such as "_24". These go to onOtherControl, or
            // are logged with the raw code.
            default:
                // Unlike the named cases, this path logs the raw code as given, for example "_24".
                if (listener != null) {
                    listener.onOtherControl(new ConnectionEvent(seqNumber, mControl, mAction, mNode, mAttributes, mFmtAct));
                } else {
                    logEvent(seqNumber, mControl, mAction, mNode, mAttributes);
                }
                break;
        }
    }

    /**
     * Writes one info line. The attribute map is printed with its toString after "Text:". For
     * example, seq 5, label "Heartbeat", action "", node "n1" and an empty map give "SEQ: 5
     * mControl: Heartbeat mAction:  mNode: n1 Text: {}". Entry order follows the map
     * implementation.
     */
    private static void logEvent(int seqNumber, String mControl, String mAction, String mNode, Map<String, String> mAttributes) {
        AgaveLogger.info(TAG, "SEQ: " + seqNumber + " mControl: " + mControl + " mAction: " + mAction + " mNode: " + mNode + " Text: " + mAttributes);
    }
}
