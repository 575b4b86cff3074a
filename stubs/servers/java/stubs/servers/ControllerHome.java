/*
 * Stand-in (not part of the app): the state of the home that the controller stand-in
 * (ControllerStandIn) serves — folders, devices and their properties, scenes, programs, variables,
 * climate and a security panel — loaded from a data file (stubs/servers/data/controller-home.xml).
 * It renders the controller's XML documents from this state, carries out commands on it, and
 * reports every change as an event for the subscription.
 */
package stubs.servers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Keeps a home's devices, scenes, programs, variables, weather and security panel in memory, read
 * once from the data file and never written back. Each command changes only these maps and reports
 * the change at once through the event consumer. No device, program action or weather service
 * stands behind it, unlike a real controller, which acts on hardware and keeps its changes.
 */
public class ControllerHome {

    /** One event as the controller reports it; the server adds sequence number and subscription id. */
    public static final class Event {
        final String control;
        final String action;
        final String actionAttributes;
        final String node;
        final String eventInfo;
        final String fmtAct;

        Event(String control, String action, String actionAttributes, String node, String eventInfo, String fmtAct) {
            this.control = control;
            this.action = action;
            this.actionAttributes = actionAttributes;
            this.node = node;
            this.eventInfo = eventInfo;
            this.fmtAct = fmtAct;
        }

        String toXml(int seqnum, String sid) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Event seqnum=\"" + seqnum + "\" sid=\"" + sid + "\">"
                    + "<control>" + control + "</control>"
                    + "<action" + actionAttributes + ">" + esc(action) + "</action>"
                    + "<node>" + esc(node) + "</node>"
                    + "<eventInfo>" + eventInfo + "</eventInfo>"
                    + (fmtAct != null ? "<fmtAct>" + esc(fmtAct) + "</fmtAct>" : "")
                    + "</Event>";
        }
    }

    static final class Prop {
        final String id;
        int value;
        String uom;
        int prec;

        Prop(String id, int value, String uom, int prec) {
            this.id = id;
            this.value = value;
            this.uom = uom;
            this.prec = prec;
        }
    }

    static final class Folder {
        String address, name;
        int flag;
    }

    static final class DeviceNode {
        String address, name, type, parent, pnode, cat, model;
        String family;
        int flag;
        boolean enabled = true;
        final Map<String, Prop> props = new LinkedHashMap<>();
    }

    static final class Scene {
        String address, name, parent;
        int flag;
        final Map<String, Integer> members = new LinkedHashMap<>();
    }

    static final class Program {
        String id, parent, name;
        boolean folder, status, enabled = true, runAtStartup;
        String running = "idle";
        Date lastRun, lastFinish;
    }

    static final class Variable {
        int type, id, init, value, prec;
        String name;
        Date ts = new Date();
    }

    static final class Zone {
        int id, area, alarmDef, state, circuit;
        String name;
    }

    static final class Area {
        int id, armStatus, armedMode, alarm;
        String name;
        final List<Zone> zones = new ArrayList<>();
        final List<Keypad> keypads = new ArrayList<>();
    }

    static final class Keypad {
        int id;
        String name;
        final Map<Integer, String> keys = new LinkedHashMap<>();
        int lastKey;
    }

    static final class Output {
        int id;
        String name;
        boolean on;
    }

    private static final String[] INSTEON_MODES = {"Off", "Heat", "Cool", "Auto", "Fan Only", "Program Auto", "Program Heat", "Program Cool"};
    private static final String[] HEAT_COOL_STATES = {"Idle", "Heating", "Cooling"};

    String id, name, firmware, user, password;
    final Map<String, Folder> folders = new LinkedHashMap<>();
    final Map<String, DeviceNode> nodes = new LinkedHashMap<>();
    final Map<String, Scene> scenes = new LinkedHashMap<>();
    final Map<String, Program> programs = new LinkedHashMap<>();
    final Map<String, Variable> variables = new LinkedHashMap<>();
    final Map<String, String> climate = new LinkedHashMap<>();
    String climateLocation = "1", climateSource = "";
    Date climateUpdated = new Date();
    String securityCode;
    final Map<Integer, Area> areas = new LinkedHashMap<>();
    final Map<Integer, Output> outputs = new LinkedHashMap<>();
    boolean linking;

    private final Consumer<Event> events;

    public ControllerHome(File dataFile, Consumer<Event> events) throws Exception {
        this.events = events;
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Document doc = f.newDocumentBuilder().parse(dataFile);
        Element home = doc.getDocumentElement();
        id = home.getAttribute("id");
        name = home.getAttribute("name");
        firmware = home.getAttribute("firmware");
        user = home.getAttribute("user");
        password = home.getAttribute("password");
        for (Element e : children(home, "folder")) {
            Folder folder = new Folder();
            folder.address = e.getAttribute("address");
            folder.name = e.getAttribute("name");
            folder.flag = intAttr(e, "flag", 0);
            folders.put(folder.address, folder);
        }
        for (Element e : children(home, "node")) {
            DeviceNode n = new DeviceNode();
            n.address = e.getAttribute("address");
            n.name = e.getAttribute("name");
            n.family = attr(e, "family");
            n.cat = attr(e, "cat");
            n.model = attr(e, "model");
            n.type = n.cat != null ? "4." + n.cat : e.getAttribute("type");
            n.flag = intAttr(e, "flag", 128);
            n.parent = attr(e, "parent");
            n.pnode = attr(e, "pnode") != null ? attr(e, "pnode") : n.address;
            for (Element p : children(e, "property")) {
                Prop prop = new Prop(p.getAttribute("id"), intAttr(p, "value", 0), p.getAttribute("uom"), intAttr(p, "prec", 0));
                n.props.put(prop.id, prop);
            }
            nodes.put(n.address, n);
        }
        for (Element e : children(home, "scene")) {
            Scene s = new Scene();
            s.address = e.getAttribute("address");
            s.name = e.getAttribute("name");
            s.flag = intAttr(e, "flag", 132);
            s.parent = attr(e, "parent");
            for (Element m : children(e, "member")) {
                s.members.put(m.getAttribute("address"), intAttr(m, "type", 32));
            }
            scenes.put(s.address, s);
        }
        for (Element e : children(home, "program")) {
            Program p = new Program();
            p.id = e.getAttribute("id");
            p.parent = attr(e, "parent");
            p.name = e.getAttribute("name");
            p.folder = "true".equals(e.getAttribute("folder"));
            p.status = "true".equals(e.getAttribute("status"));
            p.enabled = !"false".equals(e.getAttribute("enabled"));
            p.runAtStartup = "true".equals(e.getAttribute("runAtStartup"));
            programs.put(p.id, p);
        }
        for (Element e : children(home, "variable")) {
            Variable v = new Variable();
            v.type = intAttr(e, "type", 1);
            v.id = intAttr(e, "id", 1);
            v.name = e.getAttribute("name");
            v.init = intAttr(e, "init", 0);
            v.value = intAttr(e, "value", 0);
            v.prec = intAttr(e, "prec", 0);
            variables.put(v.type + "/" + v.id, v);
        }
        for (Element c : children(home, "climate")) {
            climateLocation = c.getAttribute("locationId");
            climateSource = c.getAttribute("source");
            for (Element field : children(c, "field")) {
                climate.put(field.getAttribute("name"), field.getAttribute("value"));
            }
        }
        for (Element s : children(home, "security")) {
            securityCode = s.getAttribute("code");
            for (Element a : children(s, "area")) {
                Area area = new Area();
                area.id = intAttr(a, "id", 1);
                area.name = a.getAttribute("name");
                area.armStatus = intAttr(a, "armStatus", 1);
                area.armedMode = intAttr(a, "armedMode", 0);
                area.alarm = intAttr(a, "alarm", 0);
                for (Element z : children(a, "zone")) {
                    Zone zone = new Zone();
                    zone.id = intAttr(z, "id", 1);
                    zone.area = area.id;
                    zone.name = z.getAttribute("name");
                    zone.alarmDef = intAttr(z, "alarmDef", 0);
                    zone.state = intAttr(z, "state", 0);
                    zone.circuit = intAttr(z, "circuit", 2);
                    area.zones.add(zone);
                }
                for (Element k : children(a, "keypad")) {
                    Keypad keypad = new Keypad();
                    keypad.id = intAttr(k, "id", 1);
                    keypad.name = k.getAttribute("name");
                    for (Element key : children(k, "key")) {
                        keypad.keys.put(intAttr(key, "id", 1), key.getAttribute("name"));
                    }
                    area.keypads.add(keypad);
                }
                areas.put(area.id, area);
            }
            for (Element o : children(s, "output")) {
                Output out = new Output();
                out.id = intAttr(o, "id", 1);
                out.name = o.getAttribute("name");
                out.on = "true".equals(o.getAttribute("on"));
                outputs.put(out.id, out);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Documents

    synchronized String configXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration>"
                + "<deviceSpecs><make>Stand-in</make><model>Controller</model></deviceSpecs>"
                + "<app_version>" + esc(firmware) + "</app_version>"
                + "<root><id>" + esc(id) + "</id><name>" + esc(name) + "</name></root>"
                + "<features>"
                + "<feature><id>21020</id><desc>Weather</desc><isInstalled>" + !climate.isEmpty() + "</isInstalled><isAvailable>true</isAvailable></feature>"
                + "<feature><id>21090</id><desc>Security Panel</desc><isInstalled>" + !areas.isEmpty() + "</isInstalled><isAvailable>true</isAvailable></feature>"
                + "</features></configuration>";
    }

    synchronized String sysXml() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SystemOptions><MailTo></MailTo><CompactEmail>false</CompactEmail></SystemOptions>";
    }

    synchronized String nodesXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><nodes>");
        for (Folder f : folders.values()) {
            sb.append("<folder flag=\"").append(f.flag).append("\"><address>").append(esc(f.address))
                    .append("</address><name>").append(esc(f.name)).append("</name></folder>");
        }
        for (DeviceNode n : nodes.values()) {
            sb.append(nodeXml(n, true));
        }
        for (Scene s : scenes.values()) {
            sb.append(sceneXml(s));
        }
        return sb.append("</nodes>").toString();
    }

    /** null when there is no node, scene or folder with this address. */
    synchronized String nodeInfoXml(String address) {
        DeviceNode n = nodes.get(address);
        if (n != null) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><nodeInfo>");
            sb.append(nodeXml(n, false));
            sb.append("<properties>").append(propertiesXml(n)).append("</properties>");
            return sb.append("</nodeInfo>").toString();
        }
        Scene s = scenes.get(address);
        if (s != null) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + sceneXml(s);
        }
        return null;
    }

    private String nodeXml(DeviceNode n, boolean withProperties) {
        StringBuilder sb = new StringBuilder();
        sb.append("<node flag=\"").append(n.flag).append("\">");
        sb.append("<address>").append(esc(n.address)).append("</address>");
        sb.append("<name>").append(esc(n.name)).append("</name>");
        // a node without a family in the data (or added by hand) is an Insteon device, family 1
        sb.append("<family>").append(esc(n.family != null ? n.family : "1")).append("</family>");
        sb.append("<type>").append(esc(n.type)).append("</type>");
        sb.append("<enabled>").append(n.enabled).append("</enabled>");
        sb.append("<pnode>").append(esc(n.pnode)).append("</pnode>");
        if (n.parent != null) {
            sb.append("<parent type=\"3\">").append(esc(n.parent)).append("</parent>");
        }
        if (n.cat != null) {
            sb.append("<devtype><gen>4.").append(esc(n.cat)).append("</gen><mfg>").append(esc(n.model))
                    .append("</mfg><cat>").append(esc(n.cat)).append("</cat><model>").append(esc(n.model)).append("</model></devtype>");
        }
        if (withProperties) {
            sb.append(propertiesXml(n));
        }
        return sb.append("</node>").toString();
    }

    private String propertiesXml(DeviceNode n) {
        StringBuilder sb = new StringBuilder();
        for (Prop p : n.props.values()) {
            sb.append("<property id=\"").append(esc(p.id)).append("\" value=\"").append(p.value)
                    .append("\" formatted=\"").append(esc(formatted(p))).append("\" uom=\"").append(esc(p.uom)).append("\"");
            if (p.prec > 0) {
                sb.append(" prec=\"").append(p.prec).append("\"");
            }
            sb.append("/>");
        }
        return sb.toString();
    }

    private String sceneXml(Scene s) {
        StringBuilder sb = new StringBuilder();
        sb.append("<group flag=\"").append(s.flag).append("\">");
        sb.append("<address>").append(esc(s.address)).append("</address>");
        sb.append("<name>").append(esc(s.name)).append("</name>");
        if (s.parent != null) {
            sb.append("<parent type=\"3\">").append(esc(s.parent)).append("</parent>");
        }
        sb.append("<members>");
        for (Map.Entry<String, Integer> m : s.members.entrySet()) {
            sb.append("<link type=\"").append(m.getValue()).append("\">").append(esc(m.getKey())).append("</link>");
        }
        sb.append("</members></group>");
        return sb.toString();
    }

    /** All programs, or one program (a folder with its direct children); null for an unknown id. */
    synchronized String programsXml(String programId) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><programs>");
        if (programId != null && !programs.containsKey(programId)) {
            return null;
        }
        for (Program p : programs.values()) {
            if (programId == null || p.id.equals(programId) || programId.equals(p.parent)) {
                sb.append(programXml(p));
            }
        }
        return sb.append("</programs>").toString();
    }

    private String programXml(Program p) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        StringBuilder sb = new StringBuilder("<program id=\"").append(p.id).append("\"");
        if (p.parent != null) {
            sb.append(" parentId=\"").append(p.parent).append("\"");
        }
        sb.append(" status=\"").append(p.status).append("\" folder=\"").append(p.folder).append("\"");
        if (!p.folder) {
            sb.append(" enabled=\"").append(p.enabled).append("\" runAtStartup=\"").append(p.runAtStartup)
                    .append("\" running=\"").append(p.running).append("\"");
        }
        sb.append("><name>").append(esc(p.name)).append("</name>");
        if (!p.folder) {
            if (p.lastRun != null) {
                sb.append("<lastRunTime>").append(f.format(p.lastRun)).append("</lastRunTime>");
            }
            if (p.lastFinish != null) {
                sb.append("<lastFinishTime>").append(f.format(p.lastFinish)).append("</lastFinishTime>");
            }
        }
        return sb.append("</program>").toString();
    }

    /** Values of the variables of one type, or of one variable (id not null); null if unknown. */
    synchronized String variablesXml(int type, Integer varId) {
        if (varId != null) {
            Variable v = variables.get(type + "/" + varId);
            return v == null ? null : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + variableXml(v);
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><vars>");
        for (Variable v : variables.values()) {
            if (v.type == type) {
                sb.append(variableXml(v));
            }
        }
        return sb.append("</vars>").toString();
    }

    private String variableXml(Variable v) {
        return "<var type=\"" + v.type + "\" id=\"" + v.id + "\"><init>" + v.init + "</init><prec>" + v.prec
                + "</prec><val>" + v.value + "</val><ts>" + new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(v.ts) + "</ts></var>";
    }

    synchronized String variableDefinitionsXml(int type) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CList type=\"")
                .append(type == 1 ? "VAR_INT" : "VAR_STATE").append("\">");
        for (Variable v : variables.values()) {
            if (v.type == type) {
                sb.append("<e id=\"").append(v.id).append("\" name=\"").append(esc(v.name)).append("\"/>");
            }
        }
        return sb.append("</CList>").toString();
    }

    synchronized String climateXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><climate enabled=\"true\" locationId=\"")
                .append(esc(climateLocation)).append("\" rss=\"").append(esc(climateSource)).append("\" lastUpdatedTS=\"")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(climateUpdated)).append("\">");
        for (Map.Entry<String, String> e : climate.entrySet()) {
            sb.append("<").append(e.getKey()).append(">").append(esc(e.getValue())).append("</").append(e.getKey()).append(">");
        }
        return sb.append("</climate>").toString();
    }

    synchronized String elkTopologyXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><topology><areas>");
        for (Area a : areas.values()) {
            sb.append("<area id=\"").append(a.id).append("\" name=\"").append(esc(a.name)).append("\">");
            for (Zone z : a.zones) {
                sb.append("<zone id=\"").append(z.id).append("\" name=\"").append(esc(z.name)).append("\" alarmDef=\"").append(z.alarmDef).append("\"/>");
            }
            for (Keypad k : a.keypads) {
                sb.append("<keypad id=\"").append(k.id).append("\" name=\"").append(esc(k.name)).append("\">");
                for (Map.Entry<Integer, String> key : k.keys.entrySet()) {
                    sb.append("<key id=\"").append(key.getKey()).append("\" name=\"").append(esc(key.getValue())).append("\"/>");
                }
                sb.append("</keypad>");
            }
            sb.append("</area>");
        }
        sb.append("</areas><outputs>");
        for (Output o : outputs.values()) {
            sb.append("<output id=\"").append(o.id).append("\" name=\"").append(esc(o.name)).append("\"/>");
        }
        return sb.append("</outputs></topology>").toString();
    }

    synchronized String elkStatusXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><status>");
        for (Area a : areas.values()) {
            sb.append(ae(a.id, 1, a.alarm)).append(ae(a.id, 2, a.armStatus)).append(ae(a.id, 3, a.armedMode));
        }
        for (Area a : areas.values()) {
            for (Zone z : a.zones) {
                sb.append(ze(z.id, 51, z.state)).append(ze(z.id, 52, z.circuit)).append(ze(z.id, 56, z.alarmDef));
            }
        }
        for (Output o : outputs.values()) {
            sb.append(oe(o));
        }
        return sb.append("</status>").toString();
    }

    private static String ae(int area, int type, int val) {
        return "<ae area=\"" + area + "\" type=\"" + type + "\" val=\"" + val + "\"/>";
    }

    private static String ze(int zone, int type, int val) {
        return "<ze zone=\"" + zone + "\" type=\"" + type + "\" val=\"" + val + "\"/>";
    }

    /** type 0: every security panel event carries a type, which the app reads first. */
    private static String oe(Output o) {
        return "<oe output=\"" + o.id + "\" type=\"0\" val=\"" + (o.on ? 1 : 0) + "\"/>";
    }

    // ---------------------------------------------------------------------------------------
    // Commands: each returns false when what it names does not exist or the value is not valid.

    /** nodes/<address>/cmd/<command>[/<value>] on a node or a scene. */
    synchronized boolean nodeCommand(String address, String command, String value, Map<String, String> query) {
        // A scene command gives every member the level that a direct command to that node would
        // give it. A real scene keeps a level for each member and takes its members there instead.
        Scene scene = scenes.get(address);
        if (scene != null) {
            if (!command.matches("DON|DOF|DFON|DFOF|BRT|DIM")) {
                return false;
            }
            for (String member : scene.members.keySet()) {
                DeviceNode n = nodes.get(member);
                if (n != null) {
                    applySwitch(n, command, value);
                }
            }
            return true;
        }
        DeviceNode n = nodes.get(address);
        if (n == null) {
            return false;
        }
        switch (command) {
            case "DON":
            case "DOF":
            case "DFON":
            case "DFOF":
            case "BRT":
            case "DIM":
                return applySwitch(n, command, value);
            case "SECMD":
                if (!"0".equals(value) && !"1".equals(value)) {
                    return false;
                }
                setProperty(n, "ST", "1".equals(value) ? 100 : 0);
                return true;
            case "CLIMD":
            case "CLIFS":
            case "CLISPH":
            case "CLISPC":
                return applyClimate(n, command, value, query);
            default:
                return false;
        }
    }

    private boolean applySwitch(DeviceNode n, String command, String value) {
        Prop st = n.props.get("ST");
        String uom = st != null ? st.uom : "100";
        int full = "100".equals(uom) ? 255 : 100;
        int current = st != null ? st.value : 0;
        int level;
        switch (command) {
            case "DON":
                if (value != null) {
                    try {
                        level = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        return false;
                    }
                    if (level < 0 || level > full) {
                        return false;
                    }
                    // relays (type 2) and locks know only on and off
                    if (level > 0 && (n.type.startsWith("2.") || !"100".equals(uom))) {
                        level = full;
                    }
                } else {
                    // a plain on goes to the device's on-level where it has one
                    Prop onLevel = n.props.get("OL");
                    level = onLevel != null ? onLevel.value : full;
                }
                break;
            case "DFON":
                level = full;
                break;
            case "BRT":
                level = Math.min(full, current + 8);
                break;
            case "DIM":
                level = Math.max(0, current - 8);
                break;
            default:
                level = 0;
                break;
        }
        setProperty(n, "ST", level);
        return true;
    }

    private boolean applyClimate(DeviceNode n, String command, String value, Map<String, String> query) {
        if (value == null) {
            return false;
        }
        String[] parts = value.split("/");
        int raw;
        int prec = 0;
        try {
            if (query.containsKey("prec")) {
                raw = Integer.parseInt(parts[0]);
                prec = Integer.parseInt(query.get("prec"));
            } else if (parts[0].contains(".")) {
                String digits = parts[0].substring(parts[0].indexOf('.') + 1);
                prec = digits.length();
                raw = Integer.parseInt(parts[0].replace(".", ""));
            } else {
                raw = Integer.parseInt(parts[0]);
            }
        } catch (NumberFormatException e) {
            return false;
        }
        if (raw < 0) {
            return false;
        }
        Prop p = n.props.get(command);
        if (p == null) {
            Prop st = n.props.get("ST");
            p = new Prop(command, raw, command.startsWith("CLISP") && st != null ? st.uom : "25", prec);
            n.props.put(command, p);
        }
        if (command.startsWith("CLISP")) {
            if (query.containsKey("uom")) {
                p.uom = query.get("uom");
            } else if (parts.length > 1) {
                p.uom = parts[1];
            }
            p.prec = prec;
        }
        setProperty(n, command, raw);
        return true;
    }

    synchronized boolean setEnabled(String address, boolean enabled) {
        DeviceNode n = nodes.get(address);
        if (n == null) {
            return false;
        }
        n.enabled = enabled;
        emit(new Event("_3", "EN", "", address, "<enabled>" + enabled + "</enabled>", null));
        return true;
    }

    /** query/<address>: the device reports its status again. */
    synchronized boolean query(String address) {
        DeviceNode n = nodes.get(address);
        if (n == null) {
            return false;
        }
        // Every stored value is sent again, changed or not, and no device is asked. A real query
        // polls the device and reports what it answers.
        for (Prop p : n.props.values()) {
            emitProperty(n, p);
        }
        return true;
    }

    synchronized boolean programCommand(String programId, String command) {
        Program p = programs.get(programId);
        if (p == null || p.folder) {
            return false;
        }
        switch (command) {
            // The choice between then and else comes from the stored status, not from evaluating
            // the program's conditions, and neither branch carries out any action.
            case "run":
                return programCommand(programId, p.status ? "runThen" : "runElse");
            case "runThen":
                p.status = true;
                // The program stays marked as running then until a stop command. A real controller
                // goes back to idle once the actions finish.
                p.running = "then";
                p.lastRun = new Date();
                break;
            case "runElse":
                p.status = false;
                p.running = "else";
                p.lastRun = new Date();
                break;
            case "stop":
                p.running = "idle";
                p.lastFinish = new Date();
                break;
            case "enable":
                p.enabled = true;
                break;
            case "disable":
                p.enabled = false;
                break;
            case "enableRunAtStartup":
                p.runAtStartup = true;
                break;
            case "disableRunAtStartup":
                p.runAtStartup = false;
                break;
            default:
                return false;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyMMdd HH:mm:ss");
        String running = p.running.equals("then") ? "2" : p.running.equals("else") ? "3" : "1";
        String info = "<id>" + Integer.toHexString(Integer.parseInt(p.id, 16)).toUpperCase() + "</id>"
                + "<s>" + (p.status ? "2" : "3") + running + "</s>"
                + (p.lastRun != null ? "<r>" + f.format(p.lastRun) + "</r>" : "")
                + (p.lastFinish != null ? "<f>" + f.format(p.lastFinish) + "</f>" : "")
                + (p.enabled ? "<on/>" : "<off/>")
                + (p.runAtStartup ? "<rr/>" : "<nr/>");
        emit(new Event("_1", "0", "", "", info, null));
        return true;
    }

    /** vars/set or vars/init: value is the formatted number (e.g. 12.34 for prec 2). */
    synchronized boolean variableCommand(String what, int type, int varId, String value) {
        Variable v = variables.get(type + "/" + varId);
        if (v == null) {
            return false;
        }
        int raw;
        try {
            raw = (int) Math.round(Double.parseDouble(value) * Math.pow(10, v.prec));
        } catch (NumberFormatException e) {
            return false;
        }
        v.ts = new Date();
        String ts = new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(v.ts);
        if (what.equals("set")) {
            v.value = raw;
            emit(new Event("_1", "6", "", "", "<var type=\"" + type + "\" id=\"" + varId + "\"><val>" + raw + "</val><ts>" + ts + "</ts></var>", null));
        } else {
            v.init = raw;
            emit(new Event("_1", "7", "", "", "<var type=\"" + type + "\" id=\"" + varId + "\"><init>" + raw + "</init><ts>" + ts + "</ts></var>", null));
        }
        return true;
    }

    /** The variable file upload: names and precisions of the variables of one type. */
    synchronized boolean uploadVariables(int type, String body) {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return false;
        }
        for (Element e : children(doc.getDocumentElement(), "e")) {
            int varId = intAttr(e, "id", -1);
            if (varId < 0) {
                return false;
            }
            Variable v = variables.get(type + "/" + varId);
            if (v == null) {
                v = new Variable();
                v.type = type;
                v.id = varId;
                variables.put(type + "/" + varId, v);
            }
            v.name = e.getAttribute("name");
            for (Element val : children(e, "val")) {
                if ("prec".equals(val.getAttribute("id"))) {
                    v.prec = Integer.parseInt(val.getTextContent().trim());
                }
            }
        }
        return true;
    }

    /**
     * elk/area/<n>/cmd/<arm|disarm|bypass|unbypass>; a wrong code is refused. Arming without a
     * code uses the code the controller keeps for the panel; an area that is not ready (a zone
     * violated and not bypassed) does not arm.
     */
    synchronized boolean areaCommand(int areaId, String command, Map<String, String> query) {
        Area a = areas.get(areaId);
        if (a == null || !codeOk(query) && !(command.equals("arm") && !query.containsKey("code"))) {
            return false;
        }
        switch (command) {
            case "arm": {
                if (a.armStatus == 0) {
                    return false;
                }
                int armType;
                try {
                    armType = Integer.parseInt(query.get("armType"));
                } catch (NumberFormatException e) {
                    return false;
                }
                // arm types 1-6 are the armed modes 1-6; 7 and 8 (next away/stay) arm away/stay
                if (armType < 1 || armType > 8) {
                    return false;
                }
                a.armedMode = armType == 7 ? 1 : armType == 8 ? 2 : armType;
                a.armStatus = 4;
                break;
            }
            case "disarm":
                a.armedMode = 0;
                a.armStatus = readiness(a);
                a.alarm = 0;
                emit(elkAreaEvent(a, 1, a.alarm));
                break;
            case "bypass":
                for (Zone z : a.zones) {
                    if (z.state != 3) {
                        z.state = 3;
                        emit(elkZoneEvent(z));
                    }
                }
                updateReadiness(a);
                return true;
            case "unbypass":
                for (Zone z : a.zones) {
                    if (z.state == 3) {
                        z.state = 0;
                        emit(elkZoneEvent(z));
                    }
                }
                updateReadiness(a);
                return true;
            default:
                return false;
        }
        emit(elkAreaEvent(a, 2, a.armStatus));
        emit(elkAreaEvent(a, 3, a.armedMode));
        return true;
    }

    synchronized boolean zoneBypassToggle(int zoneId, Map<String, String> query) {
        Zone z = zone(zoneId);
        if (z == null || !codeOk(query)) {
            return false;
        }
        z.state = z.state == 3 ? 0 : 3;
        emit(elkZoneEvent(z));
        updateReadiness(areas.get(z.area));
        return true;
    }

    synchronized boolean outputCommand(int outputId, boolean on) {
        Output o = outputs.get(outputId);
        if (o == null) {
            return false;
        }
        o.on = on;
        emit(new Event("_19", "5", "", "", oe(o), null));
        return true;
    }

    synchronized boolean keypadKey(int keypadId, int key) {
        for (Area a : areas.values()) {
            for (Keypad k : a.keypads) {
                if (k.id == keypadId && k.keys.containsKey(key)) {
                    k.lastKey = key;
                    return true;
                }
            }
        }
        return false;
    }

    // SOAP actions on /services

    synchronized boolean addNode(String address, String nodeName) {
        if (address == null || address.isEmpty() || nodes.containsKey(address) || scenes.containsKey(address)) {
            return false;
        }
        DeviceNode n = new DeviceNode();
        n.address = address;
        n.name = nodeName;
        n.type = "2.42.0.0";
        n.flag = 128;
        n.pnode = address;
        n.props.put("ST", new Prop("ST", 0, "100", 0));
        nodes.put(address, n);
        emit(new Event("_3", "ND", "", address, "<name>" + esc(nodeName) + "</name><enabled>true</enabled><type>" + n.type + "</type>", null));
        return true;
    }

    synchronized boolean addGroup(String address, String groupName) {
        if (address == null || address.isEmpty() || nodes.containsKey(address) || scenes.containsKey(address)) {
            return false;
        }
        Scene s = new Scene();
        s.address = address;
        s.name = groupName;
        s.flag = 132;
        scenes.put(address, s);
        emit(new Event("_3", "GD", "", address, "<groupName>" + esc(groupName) + "</groupName>", null));
        return true;
    }

    synchronized boolean addFolder(String address, String folderName) {
        if (address == null || address.isEmpty() || folders.containsKey(address)) {
            return false;
        }
        Folder f = new Folder();
        f.address = address;
        f.name = folderName;
        folders.put(address, f);
        emit(new Event("_3", "FD", "", address, "<name>" + esc(folderName) + "</name><flag>" + f.flag + "</flag>", null));
        return true;
    }

    synchronized boolean removeFolder(String address) {
        if (folders.remove(address) == null) {
            return false;
        }
        for (DeviceNode n : nodes.values()) {
            if (address.equals(n.parent)) {
                n.parent = null;
            }
        }
        for (Scene s : scenes.values()) {
            if (address.equals(s.parent)) {
                s.parent = null;
            }
        }
        emit(new Event("_3", "FR", "", address, "", null));
        return true;
    }

    /** nodeType 1 node / 2 scene; parentType 3 folder / 0 none. */
    synchronized boolean setParent(String address, String nodeType, String parent, String parentType) {
        boolean clear = "0".equals(parentType);
        if (!clear && !("3".equals(parentType) && folders.containsKey(parent))) {
            return false;
        }
        if ("1".equals(nodeType) && nodes.containsKey(address)) {
            nodes.get(address).parent = clear ? null : parent;
        } else if ("2".equals(nodeType) && scenes.containsKey(address)) {
            scenes.get(address).parent = clear ? null : parent;
        } else {
            return false;
        }
        emit(new Event("_3", "PC", "", address, "<nodeType>" + nodeType + "</nodeType><parent>" + (clear ? "" : esc(parent))
                + "</parent><parentType>" + parentType + "</parentType>", null));
        return true;
    }

    synchronized boolean setLinking(boolean on) {
        // Linking here only sets the flag and sends the start or stop event, and no new device is
        // ever found by it. Nodes appear only through addNode.
        linking = on;
        emit(new Event("_3", on ? "SN" : "SC", "", "", "", null));
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Changes from the home itself (a sensor trips, the weather changes, a zone opens)

    synchronized boolean setStatus(String address, int value) {
        DeviceNode n = nodes.get(address);
        if (n == null) {
            return false;
        }
        setProperty(n, "ST", value);
        return true;
    }

    synchronized void setClimate(String field, String value) {
        // Weather changes only through this call. A real controller's weather module refreshes
        // these fields itself from its online source.
        climate.put(field, value);
        climateUpdated = new Date();
        String[] numberAndUnit = value.split(" ", 2);
        emit(new Event("_11", fieldIndex(field), "", "", "<value>" + esc(numberAndUnit[0]) + "</value><unit>"
                + esc(numberAndUnit.length > 1 ? numberAndUnit[1].replace("°", "").trim() : "") + "</unit>", null));
    }

    synchronized boolean setZoneState(int zoneId, int state) {
        Zone z = zone(zoneId);
        if (z == null) {
            return false;
        }
        z.state = state;
        emit(elkZoneEvent(z));
        updateReadiness(areas.get(z.area));
        return true;
    }

    // ---------------------------------------------------------------------------------------
    // Readers for tests

    synchronized Integer property(String address, String propertyId) {
        DeviceNode n = nodes.get(address);
        Prop p = n == null ? null : n.props.get(propertyId);
        return p == null ? null : p.value;
    }

    // ---------------------------------------------------------------------------------------

    private void setProperty(DeviceNode n, String propertyId, int value) {
        Prop p = n.props.get(propertyId);
        if (p == null) {
            p = new Prop(propertyId, value, "100", 0);
            n.props.put(propertyId, p);
        } else if (p.value == value) {
            return;
        }
        p.value = value;
        emitProperty(n, p);
    }

    private void emitProperty(DeviceNode n, Prop p) {
        emit(new Event(p.id, String.valueOf(p.value), " uom=\"" + esc(p.uom) + "\" prec=\"" + p.prec + "\"", n.address, "", formatted(p)));
    }

    private Event elkAreaEvent(Area a, int type, int val) {
        return new Event("_19", "2", "", "", ae(a.id, type, val), null);
    }

    private Event elkZoneEvent(Zone z) {
        return new Event("_19", "3", "", "", ze(z.id, 51, z.state), null);
    }

    /** Arm status of a disarmed area: 0 not ready while a zone is violated (and not bypassed), else 1 ready. */
    private static int readiness(Area a) {
        for (Zone z : a.zones) {
            if (z.state == 2) {
                return 0;
            }
        }
        return 1;
    }

    /** A disarmed area whose readiness changes reports its new arm status. */
    private void updateReadiness(Area a) {
        if (a.armedMode == 0 && a.armStatus != readiness(a)) {
            a.armStatus = readiness(a);
            emit(elkAreaEvent(a, 2, a.armStatus));
        }
    }

    private Zone zone(int zoneId) {
        for (Area a : areas.values()) {
            for (Zone z : a.zones) {
                if (z.id == zoneId) {
                    return z;
                }
            }
        }
        return null;
    }

    private boolean codeOk(Map<String, String> query) {
        return securityCode == null || securityCode.isEmpty() || securityCode.equals(query.get("code"));
    }

    private void emit(Event e) {
        if (events != null) {
            events.accept(e);
        }
    }

    /** The controller's number of a climate field (the app's WeatherField ordinals). */
    private static String fieldIndex(String field) {
        String[] order = {"", "Temperature", "Temperature_High", "Temperature_Low", "Feels_Like", "Temperature_Average",
                "Humidity", "", "Pressure", "", "Dew_Point", "Wind_Speed", "", "Wind_Direction", "", "Gust_Speed", "",
                "Total_Rain_Today", "Light", "", "", "", "Evapotranspiration", "Irrigation_Requirement",
                "Water_Deficit_Yesterday", "Elevation", "Coverage", "Intensity", "Weather_Condition", "Cloud_Condition",
                "Average_Temperature_Tomorrow", "High_Temperature_Tomorrow", "Low_Temperature_Tomorrow", "Humidity_Tomorrow",
                "Wind_Speed_Tomorrow", "Gust_Speed_Tomorrow", "Rain_Tomorrow", "Snow_Tomorrow", "Coverage_Tomorrow",
                "Intensity_Tomorrow", "Weather_Condition_Tomorrow", "Cloud_Condition_Tomorrow",
                "Forecast_Average_Temperature", "Forecast_High_Temperature", "Forecast_Low_Temperature", "Forecast_Humidity",
                "Forecast_Rain", "Forecast_Snow", "Forecast_Coverage", "Forecast_Intensity", "Forecast_Weather_Condition",
                "Forecast_Cloud_Condition"};
        for (int i = 0; i < order.length; i++) {
            if (!order[i].isEmpty() && order[i].equals(field)) {
                return String.valueOf(i);
            }
        }
        return "100";
    }

    static String formatted(Prop p) {
        int v = p.value;
        switch (p.uom == null ? "" : p.uom) {
            case "100":
                return v == 0 ? "Off" : v >= 255 ? "On" : Math.round(v * 100 / 255.0) + "%";
            case "51":
                return v + "%";
            case "11":
                return v == 100 ? "Locked" : v == 0 ? "Unlocked" : String.valueOf(v);
            case "78":
                return v == 0 ? "Off" : "On";
            case "101":
                return number(v / 2.0) + "°F";
            case "17":
                return scaled(v, p.prec) + "°F";
            case "4":
                return scaled(v, p.prec) + "°C";
            case "22":
                return scaled(v, p.prec) + "%";
            case "36":
                return scaled(v, p.prec) + " lux";
            case "98":
                return v >= 0 && v < INSTEON_MODES.length ? INSTEON_MODES[v] : String.valueOf(v);
            case "99":
                return v == 7 ? "On" : v == 8 ? "Auto" : String.valueOf(v);
            case "66":
                return v >= 0 && v < HEAT_COOL_STATES.length ? HEAT_COOL_STATES[v] : String.valueOf(v);
            default:
                return scaled(v, p.prec);
        }
    }

    private static String scaled(int raw, int prec) {
        return prec <= 0 ? String.valueOf(raw) : number(raw / Math.pow(10, prec));
    }

    private static String number(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static int intAttr(Element e, String name, int def) {
        return e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name).trim()) : def;
    }

    static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
