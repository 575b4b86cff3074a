package com.lorrafen.lib.callback;

import com.lorrafen.lib.list.ConnectionEvent;

/**
 * Callbacks of an event subscription. EventDispatcher calls one event callback per control code
 * (see EventDispatcher for which code goes to which method); the subscription calls onStart when
 * it is up, onStop when it is lost and onPause when it is closed on purpose.
 */
public interface ConnectionListener {

    void onHeartbeat(ConnectionEvent event);       // _0

    void onStatus(ConnectionEvent event);          // ST

    void onTrigger(ConnectionEvent event);         // _1

    void onProtocol(ConnectionEvent event);        // _2

    void onNodesUpdate(ConnectionEvent event);     // _3

    void onSystemConfig(ConnectionEvent event);    // _4

    void onSystemStatus(ConnectionEvent event);    // _5

    void onInternet(ConnectionEvent event);        // _6

    void onProgress(ConnectionEvent event);        // _7

    void onSecurity(ConnectionEvent event);        // _8

    void onAlert(ConnectionEvent event);           // _9

    void onElectricity(ConnectionEvent event);     // _10

    void onClimate(ConnectionEvent event);         // _11

    void onAmiSep(ConnectionEvent event);          // _12

    void onExternalEnergyMonitor(ConnectionEvent event);  // _13

    void onUpbLinker(ConnectionEvent event);       // _14

    void onUpbAdder(ConnectionEvent event);        // _15

    void onUpbStatus(ConnectionEvent event);       // _16

    void onGasMeter(ConnectionEvent event);        // _17

    void onZigbee(ConnectionEvent event);          // _18

    void onElk(ConnectionEvent event);             // _19 security panel

    /** _20; listeners that do not handle it need not implement it. */
    default void onDeviceLinker(ConnectionEvent event) {
    }

    void onZWave(ConnectionEvent event);           // _21

    void onBilling(ConnectionEvent event);         // _22

    void onPortal(ConnectionEvent event);          // _23

    void onOtherControl(ConnectionEvent event);

    void onRefresh(ConnectionEvent event);

    void onStart();

    void onStop();

    void onPause();
}
