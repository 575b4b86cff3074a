package com.lorrafen.lib.callback;

import com.lorrafen.lib.list.ConnectionEvent;

/**
 * Callbacks of an event subscription. EventDispatcher calls one event callback per control code
 * (see EventDispatcher for which code goes to which method); the subscription calls onStart when
 * it is up, onStop when it is lost and onPause when it is closed on purpose.
 */
public interface ConnectionListener {

    void onConnecting(ConnectionEvent event);      // _0 heartbeat

    void onFocus(ConnectionEvent event);           // ST

    void onConnected(ConnectionEvent event);       // _1 trigger

    void onDisconnected(ConnectionEvent event);    // _2

    void onError(ConnectionEvent event);           // _3 nodes changed

    void onTimeout(ConnectionEvent event);         // _4

    void onRetry(ConnectionEvent event);           // _5

    void onReceive2(ConnectionEvent event);        // _6

    void onSend(ConnectionEvent event);            // _7

    void onAuthenticate(ConnectionEvent event);    // _8

    void onLogin(ConnectionEvent event);           // _9

    void onLogout(ConnectionEvent event);          // _10

    void onSync(ConnectionEvent event);            // _11 climate

    void onFetch(ConnectionEvent event);           // _12

    void onUpdate(ConnectionEvent event);          // _13

    void onSave(ConnectionEvent event);            // _14

    void onLoad(ConnectionEvent event);            // _15

    void onDelete(ConnectionEvent event);          // _16

    void onCreate2(ConnectionEvent event);         // _17

    void onRename(ConnectionEvent event);          // _18

    void onMove(ConnectionEvent event);            // _19 security panel

    /** _20; listeners that do not handle it need not implement it. */
    default void onCopy(ConnectionEvent event) {
    }

    void onOpen(ConnectionEvent event);            // _21

    void onClose(ConnectionEvent event);           // _22

    void onResize(ConnectionEvent event);          // _23 portal

    void onBlur(ConnectionEvent event);            // any other control

    void onRefresh(ConnectionEvent event);

    void onStart();

    void onStop();

    void onPause();
}
