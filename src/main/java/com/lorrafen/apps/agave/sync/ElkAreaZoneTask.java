/*
 * Decodes a status XML document into area, zone and output records and writes them to
 * ElkDataSource. fetch collects records only while inside a status element, keeping them in arrays
 * indexed directly by the area, zone or output number of each ae, ze or oe element. Several
 * elements for the same number fill different fields of one record, so an area's alarm type, arm
 * status and armed mode can arrive separately. When status closes, every collected record with a
 * non-zero number is updated if ElkDataSource finds it, or inserted otherwise. fetch returns null
 * when there is no text, no parser or malformed XML, and an empty string otherwise.
 */
package com.lorrafen.apps.agave.sync;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.ElkDataSource;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.data.elk.AlarmType;
import com.lorrafen.apps.agaveshared.model.data.elk.ArmStatus;
import com.lorrafen.apps.agaveshared.model.data.elk.ArmedMode;
import com.lorrafen.apps.agaveshared.model.data.elk.ElkZone;
import com.lorrafen.apps.agaveshared.model.data.elk.FlagToggle;
import com.lorrafen.apps.agaveshared.model.data.elk.PanelStatus;
import com.lorrafen.apps.agaveshared.model.data.elk.ZoneCircuit;
import com.lorrafen.apps.agaveshared.model.data.elk.ZoneState;

import java.io.IOException;
import java.io.StringReader;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ElkAreaZoneTask extends DataTask {
    public ElkAreaZoneTask(String urlString, String cmd, Context ctx, TaskListener listener) {
        super("ProcessElkAreaZoneTask", urlString, cmd, ctx, listener);
    }

    @Override
    protected String fetch() throws IOException {
        if (description == null) {
            return null;
        }

        ElkDataSource dataSource = new ElkDataSource(context);

        // Non-zero only between a status start tag and its end tag; ae, ze and oe elements outside
        // that span are ignored.
        int inStatus = 0;
        int id;
        Stack<Integer> partitionStack = new Stack<Integer>();
        // The arrays are indexed by the element's own number, so areas 0 to 8 and zones or outputs
        // 0 to 208 are accepted and any other number is skipped by inRange. Slot 0 can be filled
        // but is never saved, because the save loops skip number 0.
        PanelStatus[] panelStatuses = new PanelStatus[9];
        ElkZone[] elkZones = new ElkZone[209];
        FlagToggle[] flagToggles = new FlagToggle[209];

        XmlPullParser parser = null;
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        if (parser == null) {
            AgaveLogger.debug("ProcessElkAreaZoneTask","Failed to create parser");
            return null;
        }

        try {
            // Escape bare ampersands so the parser accepts the document
            if ((description.contains("&") && (!description.contains("&amp;")))) {
                description = description.replaceAll("&", "&amp;");
            }
            parser.setInput(new StringReader(description));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        }

        try {
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String nodeName = parser.getName();

                        // A missing or non-numeric attribute makes Integer.parseInt throw
                        // NumberFormatException, which the XmlPullParserException handler below
                        // does not catch, so it leaves fetch.
                        if (inStatus != 0) {
                            if (nodeName.equalsIgnoreCase("ae")) {
                                int areaNumber = Integer.parseInt(parser.getAttributeValue(null, "area"));
                                // This break leaves the event switch, so an out-of-range element
                                // is dropped without touching any record.
                                if (!inRange(areaNumber, panelStatuses.length)) {
                                    break;
                                }
                                if (panelStatuses[areaNumber] == null) {
                                    panelStatuses[areaNumber] = new PanelStatus();
                                }
                                panelStatuses[areaNumber].areaId = areaNumber;
                                // The type attribute selects which field val fills: 1 alarm type,
                                // 2 arm status, 3 armed mode, while other types only create the
                                // record. Each val is an enum ordinal, stored only when it is a
                                // valid index; for example type="2" val="1" on area 3 sets
                                // panelStatuses[3].armStatus to ArmStatus.values()[1].
                                switch (Integer.parseInt(parser.getAttributeValue(null, "type"))) {
                                    case 1: {
                                        // Values above 20 are clamped to 20 before the range
                                        // check, so val="25" is stored as ordinal 20 when
                                        // AlarmType has more than 20 constants and ignored
                                        // otherwise.
                                        int val = Math.min(Integer.parseInt(parser.getAttributeValue(null, "val")), 20);
                                        if (inRange(val, AlarmType.values().length)) {
                                            panelStatuses[areaNumber].alarmType = AlarmType.values()[val];
                                        }
                                    } break;
                                    case 2: {
                                        int val = Integer.parseInt(parser.getAttributeValue(null, "val"));
                                        if (inRange(val, ArmStatus.values().length)) {
                                            panelStatuses[areaNumber].armStatus = ArmStatus.values()[val];
                                        }
                                    } break;
                                    case 3: {
                                        int val = Integer.parseInt(parser.getAttributeValue(null, "val"));
                                        if (inRange(val, ArmedMode.values().length)) {
                                            panelStatuses[areaNumber].armedMode = ArmedMode.values()[val];
                                        }
                                    } break;
                                }
                            } else if (nodeName.equalsIgnoreCase("ze")) {
                                int zoneId = Integer.parseInt(parser.getAttributeValue(null, "zone"));
                                if (!inRange(zoneId, elkZones.length)) {
                                    break;
                                }
                                if (elkZones[zoneId] == null) {
                                    elkZones[zoneId] = new ElkZone();
                                }
                                elkZones[zoneId].zoneNumber = zoneId;
                                // Types 51 and 52 map val to ZoneState and ZoneCircuit ordinals
                                // with the same range check, 53 and 56 store val as a raw integer,
                                // and other types only create the zone record.
                                switch (Integer.parseInt(parser.getAttributeValue(null, "type"))) {
                                    case 51: {
                                        int val = Integer.parseInt(parser.getAttributeValue(null,"val"));
                                        if (inRange(val, ZoneState.values().length)) {
                                            elkZones[zoneId].state = ZoneState.values()[val];
                                        }
                                    } break;
                                    case 52: {
                                        int val = Integer.parseInt(parser.getAttributeValue(null,"val"));
                                        if (inRange(val, ZoneCircuit.values().length)) {
                                            elkZones[zoneId].circuit = ZoneCircuit.values()[val];
                                        }
                                    } break;
                                    case 53:
                                        elkZones[zoneId].level = Integer.parseInt(parser.getAttributeValue(null,"val"));
                                        break;
                                    case 56:
                                        elkZones[zoneId].definition = Integer.parseInt(parser.getAttributeValue(null,"val"));
                                        break;
                                }
                            } else if (nodeName.equalsIgnoreCase("oe")) {
                                int outputId = Integer.parseInt(parser.getAttributeValue(null, "output"));
                                if (!inRange(outputId, flagToggles.length)) {
                                    break;
                                }
                                if (flagToggles[outputId] == null) {
                                    flagToggles[outputId] = new FlagToggle();
                                }
                                flagToggles[outputId].position = outputId;
                                // The output's state is taken from the raw val text by
                                // FlagToggle.setStateFromText.
                                flagToggles[outputId].setStateFromText(parser.getAttributeValue(null, "val"));
                            }
                        }

                        // Checked after the decode block, so the status element itself is never
                        // decoded as an ae, ze or oe element.
                        if (nodeName.equalsIgnoreCase("status")) {
                            inStatus = 1;
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        nodeName = parser.getName();

                        if (nodeName.equalsIgnoreCase("status")) {
                            // The arrays are not cleared after saving, so a second status block in
                            // the same document writes the first block's records again along with
                            // its own.
                            for (PanelStatus sp : panelStatuses) {
                                if ((sp != null) && (sp.areaId != 0)) {
                                    // A result of 0 or more selects an update of that row and a
                                    // negative result inserts a new one; zones and outputs below
                                    // follow the same rule.
                                    if ((id = dataSource.findAreaStatusId(sp)) >= 0) {
                                        dataSource.updateAreaStatus(id, sp);
                                        AgaveLogger.debug("ProcessElkAreaZoneTask", "UPDATING: Area" + sp.areaId);
                                    } else {
                                        dataSource.insertAreaStatus(sp);
                                        AgaveLogger.debug("ProcessElkAreaZoneTask", "INSERTING: Area" + sp.areaId);
                                    }
                                }
                            }

                            for (ElkZone z : elkZones) {
                                if ((z != null) && (z.zoneNumber != 0)) {
                                    try {
                                        if ((id = dataSource.findZoneStatusId(z)) >= 0) {
                                            dataSource.updateZoneStatus(id, z);
                                            AgaveLogger.debug("ProcessElkAreaZoneTask", "UPDATING: Zone" + z.zoneNumber);
                                        } else {
                                            dataSource.insertZoneStatus(z);
                                            AgaveLogger.debug("ProcessElkAreaZoneTask", "INSERTING: Zone" + z.zoneNumber);
                                        }
                                    } catch (java.lang.NullPointerException e) {
                                        AgaveLogger.debug("ProcessElkAreaZoneTask", "NULL zone object: ZoneID: " + z.zoneNumber);
                                        e.printStackTrace();
                                    }
                                }
                            }

                            for (FlagToggle t : flagToggles) {
                                if ((t != null) && (t.position != 0)) {
                                    if ((id = dataSource.findOutputId(t)) >= 0) {
                                        dataSource.updateOutputStatus(id, t);
                                        AgaveLogger.debug("ProcessElkAreaZoneTask", "UPDATING: Output" + t.position);
                                    } else {
                                        dataSource.insertOutputStatus(t);
                                        AgaveLogger.debug("ProcessElkAreaZoneTask", "INSERTING: Output" + t.position);
                                    }
                                }
                            }

                            inStatus = 0;
                        }

                        break;
                    case XmlPullParser.TEXT:
                        break;
                }

                eventType = parser.nextToken();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        }

        return "";
    }

    /**
     * True when index is a valid position in an array of the given length, e.g. inRange(8, 9) is
     * true and inRange(9, 9) is false.
     */
    private static boolean inRange(int index, int length) {
        return index >= 0 && index < length;
    }
}
