/*
 * Reads a configuration XML document and stores areas, zones, keypads, keys and outputs as Zone
 * objects through ElkDataSource. fetch tracks whether it is inside areas, inside an area or inside
 * outputs, and a stack of ids gives each object nested in an area its partition. Every start tag
 * under areas is saved as an object whatever its name, while inside outputs only output tags are
 * saved. Each object is updated when findObjectId returns a positive id and inserted otherwise.
 * fetch returns null when there is no text or no parser, and an empty string otherwise.
 */
package com.lorrafen.apps.agave.sync;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.ElkDataSource;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.data.elk.ElkObjectType;
import com.lorrafen.apps.agaveshared.model.data.elk.Zone;
import com.lorrafen.apps.agaveshared.model.data.elk.ZoneType;

import java.io.IOException;
import java.io.StringReader;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ElkDataTask extends DataTask {
    public ElkDataTask(String urlString, String cmd, Context ctx, TaskListener listener) {
        super("ProcessElkDataTask", urlString, cmd, ctx, listener);
    }

    @Override
    protected String fetch() throws IOException {
        if (description == null) {
            return null;
        }

        ElkDataSource dataSource = new ElkDataSource(context);

        // These flags are set only after a start tag is handled, so the areas and outputs
        // container elements are never saved as objects themselves.
        int inAreas = 0;
        int inOutputs = 0;
        int inArea = 0;
        int id;
        // Holds the ids of the enclosing area and keypad; the top of the stack becomes the
        // partition of each nested object, and the matching end tags pop it.
        Stack<Integer> partitionStack = new Stack<>();

        XmlPullParser parser = null;
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        if (parser == null) {
            AgaveLogger.debug("ProcessElkDataTask","Failed to create parser");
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
        }

        Zone z = null;

        try {
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        String nodeName = parser.getName();

                        // Each start tag here needs numeric id and name attributes; a missing or
                        // non-numeric id throws NumberFormatException, which the handler below
                        // does not catch, so it leaves fetch.
                        if (inAreas != 0) {
                            z = new Zone();
                            z.setNumber(Integer.parseInt(parser.getAttributeValue(null, "id")));
                            z.setName(parser.getAttributeValue(null, "name"));

                            // For the area element itself inArea is still 0, so the area gets no
                            // partition while its children do. Tags other than zone, keypad and
                            // key still get a partition but no object type.
                            if (inArea != 0) {
                                if (nodeName.equalsIgnoreCase("zone")) {
                                    // alarmDef is a ZoneType ordinal; a value outside that range
                                    // leaves the zone type unset.
                                    int alarmDef = Integer.parseInt(parser.getAttributeValue(null, "alarmDef"));
                                    if (alarmDef >= 0 && alarmDef < ZoneType.values().length) {
                                        z.setZoneType(ZoneType.values()[alarmDef]);
                                    }
                                    z.setObjectType(ElkObjectType.ELK_ZONE);
                                } else if (nodeName.equalsIgnoreCase("keypad")) {
                                    z.setObjectType(ElkObjectType.ELK_KEYPAD);
                                } else if (nodeName.equalsIgnoreCase("key")) {
                                    z.setObjectType(ElkObjectType.ELK_KEY);
                                }

                                // Example: in <area id="1"><keypad id="4"><key
                                // id="2"/></keypad><zone id="7"/></area> the keypad gets partition
                                // 1, the key partition 4, and the zone partition 1 again once the
                                // keypad end tag has popped 4.
                                z.setPartition(partitionStack.peek());
                            }

                            if (nodeName.equalsIgnoreCase("area")) {
                                z.setObjectType(ElkObjectType.ELK_AREA);
                                inArea = 1;
                            }

                            // Only a positive id updates; an id of 0 or below inserts a new
                            // object.
                            if ((id = dataSource.findObjectId(z)) > 0) {
                                dataSource.updateObject(id, z);
                                AgaveLogger.debug("ProcessElkDataTask", "UPDATING: Object " + z.getName());
                            } else {
                                dataSource.insertObject(z);
                                AgaveLogger.debug("ProcessElkDataTask", "INSERTING: Object " + z.getName());
                            }

                            // Pushed after saving, so an area or keypad takes the outer partition
                            // while its children take its own id.
                            if (nodeName.equalsIgnoreCase("area") || nodeName.equalsIgnoreCase("keypad")) {
                                partitionStack.push(Integer.parseInt(parser.getAttributeValue(null, "id")));
                            }
                        } else if (inOutputs != 0) {
                            if (nodeName.equalsIgnoreCase("output")) {
                                // Outputs reuse the last Zone object built in the areas section,
                                // or a new one when no areas section came first.
                                // Number, name, type and partition are all overwritten, and
                                // partition 0 marks outputs as outside any area.
                                if (z == null) {
                                    z = new Zone();
                                }
                                z.setNumber(Integer.parseInt(parser.getAttributeValue(null, "id")));
                                z.setName(parser.getAttributeValue(null, "name"));
                                z.setObjectType(ElkObjectType.ELK_OUTPUT);
                                z.setPartition(0);
                                if ((id = dataSource.findObjectId(z)) > 0) {
                                    dataSource.updateObject(id, z);
                                    AgaveLogger.debug("ProcessElkDataTask", "UPDATING: Object " + z.getName());
                                } else {
                                    dataSource.insertObject(z);
                                    AgaveLogger.debug("ProcessElkDataTask", "INSERTING: Object " + z.getName());
                                }
                            }
                        }

                        if (nodeName.equalsIgnoreCase("areas")) {
                            inAreas = 1;
                        }

                        if (nodeName.equalsIgnoreCase("outputs")) {
                            inOutputs = 1;
                        }

                        break;

                    case XmlPullParser.END_TAG:
                        nodeName = parser.getName();
                        if (nodeName.equalsIgnoreCase("areas")) {
                            inAreas = 0;
                        }

                        if (nodeName.equalsIgnoreCase("outputs")) {
                            inOutputs = 0;
                        }

                        // Each pop matches the push made at the area or keypad start tag.
                        if (nodeName.equalsIgnoreCase("area")) {
                            partitionStack.pop();
                            inArea = 0;
                        }

                        if (nodeName.equalsIgnoreCase("keypad")) {
                            partitionStack.pop();
                        }

                        break;

                    case XmlPullParser.TEXT:
                        break;
                }
                eventType = parser.nextToken();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return "";
    }
}
