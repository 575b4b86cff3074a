/*
 * Robolectric tests that start the app, sign in against a controller test server and check that
 * its database matches the home document read by that server. They cover a full reload started
 * from the data sync settings, a reload started by the database update prompt, a reload that fails
 * without a licensed connection, and the syncs of configuration, climate and security panel. Each
 * expected value comes from `elements` and `attr`, which read the XML file at
 * `ControllerStandIn.DEFAULT_DATA`. Each actual value comes from the app's data sources or from
 * `count`. The inherited `driver` holds the signed-in session and the controller, whose changes
 * and recorded requests the tests set up and inspect.
 */
package com.lorrafen.apps.agave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import com.lorrafen.apps.agave.data.store.ClimateDataSource;
import com.lorrafen.apps.agave.data.store.ElkDataSource;
import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.ProgramDataSource;
import com.lorrafen.apps.agave.data.store.PropertyDataSource;
import com.lorrafen.apps.agave.data.store.RoomDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.data.store.VariableDataSource;
import com.lorrafen.apps.agave.database.AgaveDatabase;
import com.lorrafen.apps.agave.net.SoapClient;
import com.lorrafen.apps.agave.sync.DataSync;
import com.lorrafen.apps.agave.sync.TaskListener;
import com.lorrafen.apps.agave.sync.WhoAmITask;
import com.lorrafen.apps.agave.utils.AgavePrefs;
import com.lorrafen.apps.agaveshared.model.GroupInfo;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.Property;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;
import com.lorrafen.apps.agaveshared.model.Rule;
import com.lorrafen.apps.agaveshared.model.data.elk.ArmStatus;
import com.lorrafen.apps.agaveshared.model.data.elk.ElkObjectType;
import com.lorrafen.apps.agaveshared.model.data.elk.ZoneCircuit;
import com.lorrafen.apps.agaveshared.model.data.elk.ZoneType;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.servers.ControllerStandIn;

/**
 * Issue 5: the data model and the sync that fills the database. Job 113 (the full reload, from the
 * data sync settings and from the database update prompt, job 13) and the controller documents'
 * parsers, checked against the stand-in's home (stubs/servers/data/controller-home.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class RefreshJobTest extends WithStandIns {

    /**
     * Counts the rows of a table with a raw query on the app's database. The table name is pasted
     * into the SQL, so callers pass only literal table names.
     */
    private static int count(String table) {
        Cursor c = AgaveDatabase.getInstance(AppDriver.app()).getReadableDatabase().rawQuery("select count(*) from " + table, null);
        try {
            // `count(*)` always yields exactly one row, so the first column of that row is the
            // count. The `finally` block closes the cursor even when an assertion or read throws.
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    /** Settings > Data Sync > Reload Data > OK. Returns the data sync screen. */
    private static Activity reloadFromSettings(Activity home) {
        ((MainActivity) home).onNavigationItemSelected(new RoboMenuItem(R.id.action_settings));
        // Each `next(1000)` picks up the screen the previous tap started, so the taps must run in
        // this order: settings, then Data Sync, then Reload Data.
        Activity settings = AppDriver.next(1000);
        SettingsScreens.tap(settings, "Data Sync");
        Activity dataSync = AppDriver.next(1000);
        SettingsScreens.tap(dataSync, "Reload Data");
        // `button1` is the dialog's positive button, which confirms the reload.
        AppDriver.dialog().findViewById(android.R.id.button1).performClick();
        AppDriver.idle();
        return dataSync;
    }

    /** A showing dialog with the text (another, such as the message of the day, may come up over it). */
    private static android.app.Dialog shown(String text) {
        // Goes through every dialog shown so far and skips those already dismissed. It returns the
        // first one whose rendered text contains the given text, so a dialog stacked above it does
        // not hide the match.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && AppDriver.screenOf(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    private static List<Element> elements(String tag) throws Exception {
        // Parses the file again on every call, so each caller gets its own DOM.
        // `getElementsByTagName` searches the whole tree, so the results keep document order and
        // include nested elements.
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(ControllerStandIn.DEFAULT_DATA)).getElementsByTagName(tag);
        List<Element> out = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            out.add((Element) list.item(i));
        }
        return out;
    }

    /**
     * `getAttribute` returns an empty string for a missing attribute. This helper lets the caller
     * choose the value for that case instead, including null.
     */
    private static String attr(Element e, String name, String absent) {
        return e.hasAttribute(name) ? e.getAttribute(name) : absent;
    }

    @Test
    public void reloadFromDataSyncSettingsBringsTheDatabaseInLineWithTheController() throws Exception {
        buy("agave_app_full_acess");
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        // Changes on the controller while no event subscription is up: a room is deleted (as the
        // rooms screen does it) and a light is switched at the wall.
        final List<String> answers = new ArrayList<>();
        // Deletes room 1003 through the same call the rooms screen makes, and collects the
        // controller's answers in `answers`.
        new SoapClient(home, answers::add).removeFolder("1003");
        AppDriver.waitUntil("the room deletion", () -> answers.size() == 1);
        // The answer is a raw response, so the check only looks for a 200 status in its text.
        assertTrue(answers.get(0), answers.get(0).contains("200"));
        // Switching this light to 255 on the controller alone means the database keeps its old
        // value until the reload; the loop below expects 255 for this device's `ST`.
        driver.controller.setStatus("1A 2B 3C 1", 255);
        // Before the reload the database still has the deleted room and no programs, so the later
        // checks prove the reload did the work.
        assertNotNull(new RoomDataSource(home).getFolderByAddress("1003"));
        assertEquals(0, count("agave_programs"));

        Activity dataSync = reloadFromSettings(home);
        final Set<String> seen = new LinkedHashSet<>();
        // Records every distinct text of the data sync screen while polling, so a status message
        // that flashes by is still caught. The reload counts as done once the last variable
        // request has been made, no dialog is open and 4 variable rows exist.
        AppDriver.waitUntil("the reload", () -> {
            seen.add(AppDriver.screen(dataSync));
            return driver.controller.requests().contains("GET /rest/vars/definitions/2") && AppDriver.dialog() == null
                    && count("agave_variables") == 4;
        });
        assertTrue(seen.toString(), seen.toString().contains("restored"));

        // Every folder, device, property, scene, member, program and variable of the home, and
        // nothing else.
        RoomDataSource rooms = new RoomDataSource(home);
        assertNull(rooms.getFolderByAddress("1003"));
        // One folder fewer than the file lists, because 1003 was deleted on the controller before
        // the reload.
        assertEquals(elements("folder").size() - 1, count("agave_folders"));
        for (Element f : elements("folder")) {
            if (!f.getAttribute("address").equals("1003")) {
                assertEquals(f.getAttribute("name"), rooms.getFolderByAddress(f.getAttribute("address")).getName());
            }
        }
        NodeDataSource nodes = new NodeDataSource(home);
        PropertyDataSource properties = new PropertyDataSource(home);
        assertEquals(elements("node").size(), count("agave_nodes"));
        assertEquals(elements("property").size(), count("agave_properties"));
        for (Element n : elements("node")) {
            Node2 node = nodes.getNodeByAddress(n.getAttribute("address"));
            String parent = attr(n, "parent", null);
            assertEquals(n.getAttribute("name"), node.getName());
            // Nodes whose parent was the deleted room 1003 must come back with no parent.
            assertEquals("1003".equals(parent) ? null : parent, node.getParent());
            // With a `cat` attribute the stored type is "4." plus the category, so cat="7" is
            // expected as "4.7". Without one, the stored type is the `type` attribute as written.
            assertEquals(n.hasAttribute("cat") ? "4." + n.getAttribute("cat") : n.getAttribute("type"), node.getType());
            assertEquals(attr(n, "model", null), node.getModel());
            // A node without `pnode` is expected to be its own primary node.
            assertEquals(attr(n, "pnode", n.getAttribute("address")), node.getPrimary());
            NodeList props = n.getElementsByTagName("property");
            for (int i = 0; i < props.getLength(); i++) {
                Element p = (Element) props.item(i);
                PropertyInfo property = properties.findProperty(node.getAddress(), p.getAttribute("id"));
                int expected = node.getAddress().equals("1A 2B 3C 1") && p.getAttribute("id").equals("ST") ? 255
                        : Integer.parseInt(p.getAttribute("value"));
                assertEquals(node.getAddress() + " " + p.getAttribute("id"), expected, property.getValue());
                assertEquals(p.getAttribute("uom"), property.getUnit());
                // A property without `prec` is expected to have precision 0.
                assertEquals(Integer.parseInt(attr(p, "prec", "0")), property.getPrecision());
            }
        }
        SceneDataSource scenes = new SceneDataSource(home);
        assertEquals(elements("scene").size(), count("agave_scenes"));
        assertEquals(elements("member").size(), count("agave_members"));
        for (Element s : elements("scene")) {
            GroupInfo scene = scenes.getScene(s.getAttribute("address"));
            assertEquals(s.getAttribute("name"), scene.getName());
            NodeList members = s.getElementsByTagName("member");
            for (int i = 0; i < members.getLength(); i++) {
                Element m = (Element) members.item(i);
                // Members of type "16" are expected among the scene's node addresses, and every
                // other type among its group addresses.
                List<String> ofType = m.getAttribute("type").equals("16") ? scene.getNodeAddresses() : scene.getGroupAddresses();
                assertTrue(scene.getName() + " " + m.getAttribute("address"), ofType.contains(m.getAttribute("address")));
            }
        }
        ProgramDataSource programs = new ProgramDataSource(home);
        assertEquals(elements("program").size(), count("agave_programs"));
        for (Element p : elements("program")) {
            Rule program = programs.getProgramByFid(p.getAttribute("id"));
            boolean folder = p.getAttribute("folder").equals("true");
            assertEquals(p.getAttribute("name"), program.getName());
            // A program without a `parent` is expected under "0".
            assertEquals(attr(p, "parent", "0"), program.getParentId());
            assertEquals(folder, program.getFolder());
            // Folders are never enabled. Other programs count as enabled unless the attribute is
            // exactly "false", and a missing attribute reads as "" and so counts as enabled.
            assertEquals(!folder && !p.getAttribute("enabled").equals("false"), program.getEnabled());
            assertEquals(p.getAttribute("runAtStartup").equals("true"), program.getRunAtStartup());
            // The status is stored as text, so "true" in the file is expected as "true" and
            // anything else as "false".
            assertEquals(String.valueOf(p.getAttribute("status").equals("true")), program.getStatus());
        }
        VariableDataSource variables = new VariableDataSource(home);
        for (Element v : elements("variable")) {
            // A variable is looked up by its internal id, which is found from the pair of number
            // and type in the file.
            Property variable = variables.getVariable(variables.getVariableId(Integer.parseInt(v.getAttribute("id")),
                    Integer.parseInt(v.getAttribute("type"))));
            assertEquals(v.getAttribute("name"), variable.getName());
            assertEquals(Integer.parseInt(v.getAttribute("value")), variable.getValue());
            assertEquals(Integer.parseInt(v.getAttribute("init")), variable.getInitValue());
            assertEquals(Integer.parseInt(v.getAttribute("prec")), variable.getPrecision());
        }
    }

    @Test
    public void databaseUpdatePromptReloadsTheData() throws Exception {
        buy("agave_app_full_acess");
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        // Setting this flag makes the next start of the app show the database update prompt.
        AgavePrefs.setBoolean("isUpgrade", true, home);

        // The next start of the app finds the flag on its home screen.
        Activity again = AppDriver.startAndFollow(null);
        // The screen text is the failure message, so a missing prompt reports what was shown
        // instead.
        assertNotNull(AppDriver.screen(again), shown("Database update"));
        shown("Database update").findViewById(android.R.id.button1).performClick();

        // Waits for the completion dialog rather than the reload's requests, so the check also
        // covers the prompt's last step.
        AppDriver.waitUntil("the update to complete", () -> shown("Update Complete") != null);
        // The prompt clears the flag, so a third start would not ask again.
        assertFalse(AgavePrefs.getBoolean("isUpgrade", false, again));
        assertEquals(elements("program").size(), count("agave_programs"));
        assertEquals(elements("variable").size(), count("agave_variables"));
    }

    @Test
    public void withoutALicensedConnectionTheReloadFailsAndKeepsTheData() {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        // Taken before the connection drops, so a failed reload can be shown to have left the
        // devices untouched.
        int devices = count("agave_nodes");
        // Unpaid: the connection service drops the controller connection (limited access).
        AppDriver.waitUntil("the connection check", () -> {
            AppDriver.runStartedServices();
            AppDriver.idleFor(1000);
            return AgaveApplication.getInstance().lookup("primary") == null;
        });

        reloadFromSettings(home);
        AppDriver.waitUntil("the failure", () -> "Data reload failed".equals(AppDriver.toast()));
        assertEquals(devices, count("agave_nodes"));
        // The reload stops before asking for programs, so no partial data is written.
        assertFalse(driver.controller.requests().contains("GET /rest/programs/"));
    }

    private static void sync(String what, java.util.function.Consumer<TaskListener> start) {
        // The one-element array lets the anonymous listener set a result that the lambda below can
        // poll. It stays null until either callback runs, and `false` fails the assertion.
        final Boolean[] result = new Boolean[1];
        start.accept(new TaskListener() {
            @Override
            public void onSuccess() {
                result[0] = true;
            }

            @Override
            public void onFailure() {
                result[0] = false;
            }
        });
        AppDriver.waitUntil(what, () -> result[0] != null);
        assertTrue(what, result[0]);
    }

    @Test
    public void controllerConfigurationClimateAndSecurityPanelAreReadIntoTheDatabase() throws Exception {
        Activity home = driver.signIn(AppDriver.startAndFollow(null));
        // Signing in read /rest/config: the controller's id and firmware, and its features.
        Element config = elements("home").get(0);
        // These values were stored when signing in read the controller's configuration, with no
        // extra sync.
        assertEquals(config.getAttribute("id"), AgavePrefs.getControllerId(home));
        assertEquals(config.getAttribute("firmware"), AgavePrefs.getFirmwareVersion(home));
        assertTrue(AgavePrefs.getBoolean(home.getString(R.string.pref_elk_installed_key), false, home));
        assertTrue(AgavePrefs.getBoolean(home.getString(R.string.pref_weather_allowed_key), false, home));

        // As the climate and security panel screens load them.
        sync("the climate", l -> DataSync.syncClimate(home, "primary", l));
        sync("the panel", l -> DataSync.syncElk(home, "primary", l));
        sync("the panel status", l -> DataSync.syncElkStatus(home, "primary", l));

        ClimateDataSource climate = new ClimateDataSource(home);
        for (Element field : elements("field")) {
            // The climate screens show "in" for "inches".
            assertEquals(field.getAttribute("value").replace("inches", "in"), climate.getClimate(climate.findIdByNode(field.getAttribute("name"))).getValue());
        }
        // "LocID" is expected as "1" whatever the file says.
        assertEquals("1", climate.getClimate(climate.findIdByNode("LocID")).getValue());
        ElkDataSource elk = new ElkDataSource(home);
        for (Element area : elements("area")) {
            int id = Integer.parseInt(area.getAttribute("id"));
            assertEquals(area.getAttribute("name"), elk.findObject(ElkObjectType.ELK_AREA, id, 0).getName());
            // The file stores the arm status as an index into `ArmStatus`, so "2" maps to
            // `values()[2]`.
            assertEquals(ArmStatus.values()[Integer.parseInt(area.getAttribute("armStatus"))], elk.getAreaStatus(id).armStatus);
        }
        for (Element zone : elements("zone")) {
            // A zone belongs to the area of its parent element, and the zone lookup needs both the
            // zone id and that area id.
            int area = Integer.parseInt(((Element) zone.getParentNode()).getAttribute("id"));
            int id = Integer.parseInt(zone.getAttribute("id"));
            assertEquals(zone.getAttribute("name"), elk.findObject(ElkObjectType.ELK_ZONE, id, area).getName());
            assertEquals(ZoneType.values()[Integer.parseInt(zone.getAttribute("alarmDef"))], elk.findObject(ElkObjectType.ELK_ZONE, id, area).getZoneType());
            assertEquals(ZoneCircuit.values()[Integer.parseInt(zone.getAttribute("circuit"))], elk.getZoneStatus(id).circuit);
        }
        for (Element key : elements("key")) {
            // Keys are looked up by the id of their enclosing keypad element, and areas and
            // outputs by area 0.
            int keypad = Integer.parseInt(((Element) key.getParentNode()).getAttribute("id"));
            assertEquals(key.getAttribute("name"), elk.findObject(ElkObjectType.ELK_KEY, Integer.parseInt(key.getAttribute("id")), keypad).getName());
        }
        for (Element output : elements("output")) {
            int id = Integer.parseInt(output.getAttribute("id"));
            assertEquals(output.getAttribute("name"), elk.findObject(ElkObjectType.ELK_OUTPUT, id, 0).getName());
            // Every output is expected to start in state 0, whatever the file says.
            assertEquals(0, elk.getOutputStatus(id).getState());
        }

        // A panel that is installed but not available, and no weather module: both features off.
        sync("another configuration", l -> new WhoAmITask("<configuration><app_version>5.1.0</app_version><root><id>00:21:b9:02:aa:02</id></root>"
                + "<features><feature><id>21090</id><isInstalled>true</isInstalled><isAvailable>false</isAvailable></feature>"
                + "<feature><id>21040</id><isInstalled>true</isInstalled><isAvailable>true</isAvailable></feature></features></configuration>",
                "primary", home, l).execute());
        // Reading a new configuration replaces the stored controller id and turns both feature
        // preferences off. Their defaults are `true` here, so a missing key would fail the check.
        assertEquals("00:21:b9:02:aa:02", AgavePrefs.getControllerId(home));
        assertFalse(AgavePrefs.getBoolean(home.getString(R.string.pref_elk_installed_key), true, home));
        assertFalse(AgavePrefs.getBoolean(home.getString(R.string.pref_weather_allowed_key), true, home));
    }
}
