/*
 * Robolectric tests that check that the app's controller client and the event path agree with each
 * other. Two tests sign in through signInLive, which waits until both the controller and the app
 * report an active event subscription. They then send a command or SOAP actions through the app's
 * own classes and check three things: the requests the controller recorded, the controller's
 * state, and the database once the resulting events have arrived. The third test skips the
 * network: it feeds hand-built event XML into an EventParser wired to a SubscriptionManager and
 * reads each data source back. It then checks whether the manager starts ConnectionService after a
 * heartbeat and after none.
 */
package com.lorrafen.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.AppDriver;
import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.WithStandIns;
import com.lorrafen.apps.agave.data.store.ClimateDataSource;
import com.lorrafen.apps.agave.data.store.ElkDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.ProgramDataSource;
import com.lorrafen.apps.agave.data.store.PropertyDataSource;
import com.lorrafen.apps.agave.data.store.RoomDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.data.store.VariableDataSource;
import com.lorrafen.apps.agave.net.SoapClient;
import com.lorrafen.apps.agave.objects.ActionCallback;
import com.lorrafen.apps.agave.objects.SwitchNode;
import com.lorrafen.apps.agave.services.ConnectionService;
import com.lorrafen.apps.agave.services.SubscriptionManager;
import com.lorrafen.apps.agave.sync.DataSync;
import com.lorrafen.apps.agave.sync.TaskListener;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agaveshared.model.Rule;
import com.lorrafen.apps.agaveshared.model.data.elk.ArmedMode;
import com.lorrafen.apps.agaveshared.model.data.elk.ZoneState;
import com.lorrafen.lib.event.EventParser;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 4: the controller client library. Commands the app sends change the controller stand-in,
 * and the changes come back over the event subscription (Connection, Subscription, EventParser,
 * EventDispatcher) to SubscriptionManager, which writes them into the database.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerLibraryTest extends WithStandIns {

    /** A paid user signs in; the app's services open the event subscription. Returns Home. */
    private Activity signInLive() {
        buy("agave_app_full_acess");
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        // Polls until two conditions hold together: the controller lists at least one open
        // subscription, and the "primary" connection's subscription is active. Each round runs the
        // services started so far and advances the clock one second.
        AppDriver.waitUntil("the event subscription", () -> {
            AppDriver.runStartedServices();
            AppDriver.idleFor(1000);
            return !driver.controller.openSubscriptions().isEmpty()
                    && AgaveApplication.getInstance().lookup("primary").getSubscription().isActive();
        });
        return home;
    }

    /**
     * Reads the stored value of one property of the device at address. If findProperty gives null,
     * getValue throws, so callers may only ask before a row exists when they are polling inside
     * waitUntil.
     */
    private static int status(Activity activity, String address, String propertyId) {
        return new PropertyDataSource(activity).findProperty(address, propertyId).getValue();
    }

    @Test
    public void aSwitchTurnedOnInTheAppChangesTheControllerAndComesBackAsAnEvent() {
        Activity home = signInLive();
        // The responder starts at 0, so a later 255 can only come from this test's command.
        assertEquals(0, status(home, "1C 2D 3E 1", "ST"));

        // Kitchen Lights control the scene Evening, so the app sends the command to the scene.
        final List<String> results = new ArrayList<>();
        new SwitchNode(new NodeDataSource(home).getNodeByAddress("1A 2B 3C 1"), home).turnOn(new ActionCallback() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onFailure() {
                results.add("failed");
            }
        });
        // The callback may arrive on another thread. The wait ends at the first answer, and the
        // next line requires exactly one answer, and that it is a success.
        AppDriver.waitUntil("the command's answer", () -> !results.isEmpty());

        assertEquals("[ok]", results.toString());
        // Requests are recorded as "METHOD path". This proves the command went to the scene's
        // address, 2001, and not to the tapped device's address.
        assertTrue(driver.controller.requests().contains("GET /rest/nodes/2001/cmd/DON"));
        // The controller's own state changes at once. The database changes only when the event
        // arrives, hence the wait that follows.
        assertEquals(Integer.valueOf(255), driver.controller.status("1C 2D 3E 1"));
        // The scene's responder turned on; its status event reaches the database.
        AppDriver.waitUntil("the status event", () -> status(home, "1C 2D 3E 1", "ST") == 255);
    }

    @Test
    public void soapActionsAddARoomAndADeviceThatComeBackAsEvents() {
        Activity home = signInLive();
        final List<String> answers = new ArrayList<>();
        SoapClient.ResponseCallback callback = answers::add;
        // The address is taken before the room exists, so the test can later look the room up by
        // it on both the controller and the database side.
        String room = new RoomDataSource(home).nextFolderAddress();

        // As the room and device dialogs send them: one SoapClient per action.
        new SoapClient(home, callback).addFolder(room, "Patio & Deck");
        new SoapClient(home, callback).addNode("1E 2F 3A 1", "Porch Light");
        AppDriver.waitUntil("both answers", () -> answers.size() == 2);
        // Both answers must contain "200", so the order in which they arrive does not matter.
        assertTrue(answers.toString(), answers.get(0).contains("200") && answers.get(1).contains("200"));

        assertEquals("Patio & Deck", driver.controller.folderName(room));
        assertTrue(driver.controller.nodeExists("1E 2F 3A 1"));
        // The room and the device come back through separate events, so the wait needs both rows
        // to be present.
        AppDriver.waitUntil("the new room and device in the database", () ->
                new RoomDataSource(home).getFolderByAddress(room) != null
                        && new PropertyDataSource(home).findProperty("1E 2F 3A 1", "ST") != null);
        assertEquals("Patio & Deck", new RoomDataSource(home).getFolderByAddress(room).getName());
        assertEquals("Porch Light", new NodeDataSource(home).getNodeByAddress("1E 2F 3A 1").getName());
        // The device added event makes the app read the new device from the controller.
        assertTrue(driver.controller.requests().contains("GET /rest/nodes/1E 2F 3A 1"));
    }

    /**
     * Builds one complete event document. actionAttributes is pasted inside the action start tag
     * as is, so it must be empty or begin with a space. For example, event(3, "DON", "", "255",
     * "1A 2B 3C 1", "") gives <control>DON</control><action>255</action><node>1A 2B 3C
     * 1</node><eventInfo></eventInfo>.
     */
    private static String event(int seq, String control, String actionAttributes, String action, String node, String info) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Event seqnum=\"" + seq + "\" sid=\"uuid:1\"><control>" + control
                + "</control><action" + actionAttributes + ">" + action + "</action><node>" + node + "</node><eventInfo>"
                + info + "</eventInfo></Event>";
    }

    /**
     * The holder is filled before start runs, so the lambda's listener[0] is this call's listener
     * and not the previous one. A failure throws AssertionError on whichever thread reports it.
     */
    private static void waitFor(String what, TaskListener[] holder, Runnable start) {
        final boolean[] done = new boolean[1];
        holder[0] = new TaskListener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure() {
                throw new AssertionError(what + " failed");
            }
        };
        start.run();
        AppDriver.waitUntil(what, () -> done[0]);
    }

    private static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        // getNextStartedService consumes the recorded intents, so each call returns only the
        // services started since the previous call.
        while ((intent = shadowOf(AppDriver.app()).getNextStartedService()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    /** Waits until the background tasks queued so far (they run one after another) are done. */
    private static void drainBackgroundTasks() {
        final boolean[] done = new boolean[1];
        // SERIAL_EXECUTOR runs tasks one at a time, in the order they were queued. The marker
        // therefore runs only after every task queued before it has finished.
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        AppDriver.waitUntil("the background tasks", () -> done[0]);
    }

    @Test
    public void eventsOfEachKindReachTheDatabase() throws Exception {
        // Plain sign-in without waiting for a subscription, because the events below go straight
        // into a local parser.
        final Activity home = driver.signIn(AppDriver.startAndFollow(null));
        // What the programs, variables and security panel screens load before events update it.
        final TaskListener[] listener = new TaskListener[1];
        waitFor("the programs", listener, () -> DataSync.syncProgram(home, "?subfolders=true", "primary", listener[0]));
        waitFor("the integer variables", listener, () -> DataSync.syncVariables(home, 1, "primary", listener[0]));
        waitFor("the panel status", listener, () -> DataSync.syncElkStatus(home, "primary", listener[0]));

        // Built through Robolectric so the service's onCreate runs. As the parser's listener it
        // receives each parsed event as it would from a live connection.
        SubscriptionManager manager = Robolectric.buildService(SubscriptionManager.class).create().get();
        EventParser parser = new EventParser();
        parser.setListener(manager);
        String[] events = {
                event(1, "ST", " uom=\"100\" prec=\"0\"", "255", "2B 3C 4D 1", ""),
                event(2, "BATLVL", " uom=\"51\" prec=\"0\"", "55", "ZW002_1", ""),
                event(3, "DON", "", "255", "1A 2B 3C 1", ""),
                event(4, "_1", "", "0", "", "<id>2</id><s>22</s><r>200101 22:00:00</r><off/><rr/>"),
                event(5, "_1", "", "6", "", "<var type=\"1\" id=\"2\"><val>1234</val><ts>20200101 10:01:00</ts></var>"),
                event(6, "_3", "", "NN", "1A 2B 4D 1", "<newName>Island Lights</newName>"),
                event(7, "_3", "", "FD", "AGF1", "<name>Patio</name><flag>0</flag>"),
                event(8, "_3", "", "PC", "1A 2B 4D 1", "<nodeType>1</nodeType><parent>AGF1</parent><parentType>3</parentType>"),
                event(9, "_3", "", "MV", "2002", "<movedNode>1C 2D 3E 2</movedNode><linkType>32</linkType>"),
                event(10, "_3", "", "NR", "2C 3D 4E 3", ""),
                event(11, "_11", "", "1", "", "<value>73</value><unit>F</unit>"),
                event(12, "_19", "", "3", "", "<ze zone=\"2\" type=\"51\" val=\"2\"/>"),
                event(13, "_19", "", "2", "", "<ae area=\"1\" type=\"3\" val=\"1\"/>"),
                event(14, "_19", "", "5", "", "<oe output=\"2\" type=\"0\" val=\"1\"/>"),
                event(15, "_23", "", "1", "", "<isRegistered>true</isRegistered>"),
        };
        // Each event is parsed as its own stream, in seqnum order.
        for (String event : events) {
            parser.parse(new ByteArrayInputStream(event.getBytes(StandardCharsets.UTF_8)));
        }

        // ST and other controls are stored as properties (in the background); DON is not.
        AppDriver.waitUntil("the property events", () -> status(home, "2B 3C 4D 2", "ST") == 0
                && status(home, "ZW002_1", "BATLVL") == 55);
        // Event 1 carried 255 for the ST control of 2B 3C 4D 1.
        assertEquals(255, status(home, "2B 3C 4D 1", "ST"));
        assertEquals(0, status(home, "1A 2B 3C 1", "ST"));
        // _1: program 0002 is true, running then, disabled, run at startup; variable 1/2 holds 12.34.
        Rule program = new ProgramDataSource(home).getProgramByFid("0002");
        // Event 4's <id>2</id> is looked up as fid "0002", so the id is zero-padded to four
        // digits. The <r> text comes back unchanged as the last run time.
        assertEquals("true then false true 200101 22:00:00", program.getStatus() + " " + program.getRunning() + " "
                + program.getEnabled() + " " + program.getRunAtStartup() + " " + program.getLastRunTime());
        VariableDataSource variables = new VariableDataSource(home);
        // getVariableId takes the id first and then the type, matching type="1" id="2" in event 5.
        assertEquals(1234, variables.getVariable(variables.getVariableId(2, 1)).getValue());
        // _3: renamed, new room, moved into it, scene member added, device removed.
        assertEquals("Island Lights", new NodeDataSource(home).getNodeByAddress("1A 2B 4D 1").getName());
        // Event 7 (FD, node AGF1) creates this room, and event 8 (PC, parent AGF1) moves 1A 2B 4D
        // 1 into it.
        assertEquals("Patio", new RoomDataSource(home).getFolderByAddress("AGF1").getName());
        assertEquals("AGF1", new NodeDataSource(home).getNodeByAddress("1A 2B 4D 1").getParent());
        // Event 9 (MV on 2002) adds its movedNode to the scene's member addresses.
        assertTrue(new SceneDataSource(home).getScene("2002").getGroupAddresses().contains("1C 2D 3E 2"));
        // Event 10 (NR) deletes the device row, so the lookup gives null.
        assertNull(new NodeDataSource(home).getNodeByAddress("2C 3D 4E 3"));
        // _11 climate, _19 security panel, _23 portal.
        ClimateDataSource climate = new ClimateDataSource(home);
        // The reading is stored as value, space, degree sign and unit: <value>73</value> with
        // <unit>F</unit> gives "73 °F".
        assertEquals("73 °F", climate.getClimate(climate.findIdByNode("Temperature")).getValue());
        ElkDataSource elk = new ElkDataSource(home);
        // Each val maps to an enum by ordinal: zone val="2" gives ZoneState.values()[2], and area
        // val="1" gives ArmedMode.values()[1]. Output val="1" is kept as the int state 1.
        assertEquals(ZoneState.values()[2], elk.getZoneStatus(2).state);
        assertEquals(ArmedMode.values()[1], elk.getAreaStatus(1).armedMode);
        assertEquals(1, elk.getOutputStatus(2).getState());
        // The default is false, so only a stored true from event 15 passes.
        assertTrue(AgavePrefs.getBoolean2(home.getString(R.string.pref_udiportal_allowed_key), false, home));

        // _0: a heartbeat keeps the service from rebuilding the connection; a lost one does not.
        shadowOf(AppDriver.app()).clearStartedServices();
        parser.parse(new ByteArrayInputStream(event(16, "_0", "", "2", "", "").getBytes(StandardCharsets.UTF_8)));
        manager.onStartCommand(null, 0, 2);
        // Advances the clock 1.1 seconds and then drains queued background tasks, so any reaction
        // of the manager has finished before the started services are read.
        AppDriver.idleFor(1100);
        drainBackgroundTasks();
        assertFalse(startedServices().contains(ConnectionService.class.getName()));
        // No event is parsed between this stop and the next start. The same wait then must show
        // ConnectionService started.
        manager.onStop();
        manager.onStartCommand(null, 0, 3);
        AppDriver.idleFor(1100);
        drainBackgroundTasks();
        assertTrue(startedServices().contains(ConnectionService.class.getName()));
    }
}
