/*
 * Parses an XML node listing held in the task's description text and upserts what it finds into
 * local stores: devices with their properties, groups as scenes, and folders as rooms. A single
 * pull-parser loop inside fetch tracks which element it is in through boolean flags and fills one
 * Node2, GroupInfo or ConnectionInfo at a time. When the matching end tag arrives, the object is
 * looked up by address, updated if found and inserted otherwise, and then cleared. The loop logs
 * each per-event exception and keeps going, so malformed parts are skipped rather than ending the
 * import.
 */
package com.lorrafen.apps.agave.sync;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.NodeDataSource;
import com.lorrafen.apps.agave.data.store.PropertyDataSource;
import com.lorrafen.apps.agave.data.store.RoomDataSource;
import com.lorrafen.apps.agave.data.store.SceneDataSource;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.GroupInfo;
import com.lorrafen.apps.agaveshared.model.Node2;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;
import com.lorrafen.lib.list.info.ConnectionInfo;

import java.io.StringReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * A DataTask whose fetch works only from the inherited description and context fields; the url is
 * passed up to DataTask and not read here.
 */
public class NodesTask extends DataTask {

    public NodesTask(String description, String url, Context context, TaskListener listener) {
        // The fixed name "ProcessNodesTask" matches the tag used by this class's debug log calls.
        super("ProcessNodesTask", description, url, context, listener);
    }

    @Override
    protected String fetch() {

        // Without XML text there is nothing to parse, so null is returned before any store is
        // created.
        if(description == null)
            return null;

        XmlPullParser xpp = null;
        try {
            xpp = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        // A parser that could not be created leaves xpp null, which also ends the task with null.
        if(xpp == null) {
            AgaveLogger.debug("ProcessNodesTask", "Failed to create parser");
            return null;
        }

        try {
            // A failed setInput is only printed; the code still goes on to read the event type.
            xpp.setInput(new StringReader(description));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        // If getEventType throws, eventType stays 0, which is XmlPullParser.START_DOCUMENT, so the
        // loop still starts and advances with nextToken.
        int eventType = 0;
        try {
            eventType = xpp.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        // These flags carry the parse context across events: a start tag is routed by which of
        // them is set, and end tags clear them.
        Boolean inMembers = false;
        Boolean inFolder = false;
        Boolean inGroup = false;
        Boolean inNode = false;
        Boolean inNodeInfo = false;

        // Each store is built from the task's Context and used only by the upserts at the end tags
        // below.
        NodeDataSource nodes = new NodeDataSource(context);
        SceneDataSource scenes = new SceneDataSource(context);
        RoomDataSource rooms = new RoomDataSource(context);
        PropertyDataSource properties = new PropertyDataSource(context);

        // Category, model and manufacturer are buffered across child tags and only combined into
        // the node when the devtype element ends.
        String model = "";
        Node2 node = null;
        ConnectionInfo folder = null;
        String manufacturer = "";
        String category = "";
        GroupInfo group = null;
        // On an exception the parser moves on to the next event
        while(eventType != XmlPullParser.END_DOCUMENT)
        {
            try {
                switch(eventType)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:

                        String name = "";

                        name = xpp.getName();

                        if(name.equalsIgnoreCase("nodeInfo")) {
                            inNodeInfo = true;
                        } else if(name.equalsIgnoreCase("node")) {
                            // A new node element resets the buffered category, model and
                            // manufacturer so values from the previous node cannot leak into this
                            // one.
                            node = new Node2();
                            String flag = xpp.getAttributeValue(null, "flag");
                            node.setFlag(flag);
                            inNode = true;
                            manufacturer = "";
                            category = "";
                            model = "";
                        } else if(!inNode && !inNodeInfo) {
                            if (name.equalsIgnoreCase("group")) {
                                group = new GroupInfo();
                                String flag = xpp.getAttributeValue(null, "flag");
                                group.setFlag(flag);
                                inGroup = true;
                            } else if(inGroup) {
                                if (name.equals("address")) {
                                    group.setAddress(xpp.nextText());
                                }
                                else if (name.equals("name")) {
                                    group.setName(xpp.nextText());
                                }
                                else if (name.equalsIgnoreCase("elk_id")) {
                                    group.setElkId(xpp.nextText());
                                }
                                else if (name.equalsIgnoreCase("enabled")) {
                                    // Enabled is true only when the text equals "true" in any
                                    // letter case; any other text gives false.
                                    group.setEnabled(Boolean.valueOf(xpp.nextText().equalsIgnoreCase("true")));
                                }
                                else if (name.equalsIgnoreCase("devicegroup")) {
                                    group.setGroup(xpp.nextText());
                                }
                                else if (name.equalsIgnoreCase("parent")) {
                                    group.setParent(xpp.nextText());
                                }  else if (name.equalsIgnoreCase("members")) {
                                    inMembers = true;
                                }
                                else if (inMembers && name.equalsIgnoreCase("link")) {
                                    // A link without a type attribute makes type null, so
                                    // type.equals throws and the outer catch skips that link.
                                    String type = xpp.getAttributeValue(null, "type");

                                    // Link type 16 is stored as a node member, and types 32 or 0 as a
                                    // group member. Links of any other type are dropped.
                                    if(type.equals("16"))
                                        group.addNodeAddress(xpp.nextText());
                                    else if (xpp.getAttributeValue(null, "type").equals("32") ||
                                            xpp.getAttributeValue(null, "type").equals("0"))
                                        group.addGroupAddress(xpp.nextText());
                                }
                            } else if (!name.equalsIgnoreCase("folder")) {
                                if (inFolder) {
                                    if (name.equals("address"))
                                        folder.setAddress(xpp.nextText());
                                    else if (name.equals("name"))
                                        folder.setName(xpp.nextText());
                                }
                            } else {
                                folder = new ConnectionInfo();
                                // If the flag attribute is missing or not an integer, parseInt
                                // throws before inFolder is set, so the folder's children are
                                // ignored and nothing is saved at its end tag.
                                folder.setFlag(Integer.parseInt(xpp.getAttributeValue(null, "flag")));
                                inFolder = true;
                            }
                        } else {
                            // Node children use exact-case names for address, name, type, family
                            // and pnode, while elk_id, enabled and property match in any case.
                            if(name.equals("address"))
                                node.setAddress(xpp.nextText());
                            else if(name.equals("name"))
                                node.setName(xpp.nextText());
                            else if(name.equals("type"))
                                node.setType(xpp.nextText());
                            else if(name.equals("family"))
                                node.setFamily(Integer.parseInt(xpp.nextText()));
                            else if(name.equals("pnode"))
                                node.setPrimary(xpp.nextText());
                            else if(name.equalsIgnoreCase("elk_id"))
                                node.setElkId(xpp.nextText());
                            else if(name.equalsIgnoreCase("enabled"))
                                node.setEnabled(Boolean.valueOf(xpp.nextText().equalsIgnoreCase("true")));
                            else if(name.equalsIgnoreCase("property")) {
                                // Each property element becomes one PropertyInfo built only from
                                // its attributes, for example prec="2" value="7250" gives
                                // precision 2 and value 7250.
                                PropertyInfo property = new PropertyInfo();
                                property.setId(xpp.getAttributeValue(null, "id"));
                                try {
                                    int precision = 0;
                                    // A missing or non-numeric prec is logged and leaves precision
                                    // 0, and only a positive precision is stored on the property.
                                    String value = xpp.getAttributeValue(null, "prec");
                                    if (value != null) {
                                        try {
                                            precision = Integer.parseInt(value);
                                        } catch (NumberFormatException nfe) {
                                            AgaveLogger.debug("ProcessNodesTask", "'prec' format exception: " + value);
                                        }
                                    }
                                    if (precision > 0) {
                                        property.setPrecision(precision);
                                    }
                                } catch (NumberFormatException ignored) {
                                    property.setPrecision(0);
                                }
                                try {
                                    // A missing value attribute makes parseInt receive null, which
                                    // throws NumberFormatException, so the value falls back to 0
                                    // just like non-integer text.
                                    property.setValue(Integer.parseInt(xpp.getAttributeValue(null, "value")));
                                } catch (NumberFormatException ignored) {
                                    property.setValue(0);
                                }
                                property.setUnit(xpp.getAttributeValue(null, "uom"));
                                property.setFormatted(xpp.getAttributeValue(null, "formatted"));
                                node.addProperty(property);
                            } else if(!name.equalsIgnoreCase("parent") && !name.equalsIgnoreCase("family")) {
                                if(name.equalsIgnoreCase("cat")) {
                                    category = xpp.nextText();
                                } else if(name.equalsIgnoreCase("model")) {
                                    model = xpp.nextText();
                                } else if(name.equalsIgnoreCase("mfg")) {
                                    manufacturer = xpp.nextText();
                                }
                            } else {
                                node.setParent(xpp.nextText());
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:

                        name = xpp.getName();

                        // Only node, nodeInfo, group and folder end tags trigger saving; members
                        // and devtype end tags just adjust state.
                        if(!name.equalsIgnoreCase("node") && !name.equalsIgnoreCase("nodeInfo") &&
                                !name.equalsIgnoreCase("group") && !name.equalsIgnoreCase("folder")) {
                            if(name.equalsIgnoreCase("members"))
                                inMembers = false;
                            else if(name.equalsIgnoreCase("devtype")) {
                                // For example cat "7", model "" and mfg "Acme" give type "4.7" and
                                // model "Acme"; a non-empty model wins over the manufacturer.
                                node.setType("4." + category);
                                node.setModel(model.equals("") ? manufacturer: model);
                            }
                        } else {
                            // Inside a nodeInfo element the node is saved only at the closing
                            // nodeInfo tag, while a plain node is saved at its own end tag.
                            if((inNode && !inNodeInfo) ||
                                    (inNodeInfo && name.equalsIgnoreCase("nodeInfo"))) {
                                // Save node to database
                                int index = nodes.findNodeId(node.getAddress());
                                // A non-negative index from findNodeId means the address is
                                // already stored, so that row is updated instead of a duplicate
                                // being added.
                                if(index >= 0)
                                    nodes.updateNode(index, node);
                                else
                                    nodes.addNode(node);

                                // Save properties to database
                                List<PropertyInfo> list = node.getProperties();
                                for(PropertyInfo property : list) {
                                    // Properties are keyed by the node address plus the property
                                    // id, so the same id on different nodes is kept apart.
                                    index = properties.findPropertyId(node.getAddress(), property.getId());
                                    if(index < 0)
                                        properties.addProperty(property, node.getAddress());
                                    else
                                        properties.updateProperty(index, property, node.getAddress());
                                }
                                inNode = false;
                                inNodeInfo = false;
                                node = null;
                            } else if(inGroup) {
                                // Scenes are matched on the group's address and folders on their address,
                                // using the same negative-index-means-insert rule.
                                int index = scenes.getSceneId(group.getAddress());
                                if(index < 0)
                                    scenes.insertScene(group);
                                else
                                    scenes.updateScene(index, group);
                                inGroup = false;
                                group = null;
                            } else if(inFolder) {
                                // Folders are matched by the text form of their address, not by
                                // name.
                                int index = rooms.getFolderIdByAddress(folder.getAddressText());
                                if(index < 0) {
                                    rooms.addFolder(folder);
                                } else {
                                    rooms.updateFolder(index, folder);
                                }
                                inFolder = false;
                                folder = null;
                            }
                        }
                        break;
                }
                // nextToken also reports text, comment and similar events; the switch ignores
                // them, and END_DOCUMENT ends the loop.
                eventType = xpp.nextToken();
            } catch(Exception e) {
                e.printStackTrace();
                // After an exception the parser is advanced once more so the same failing event is
                // not handled again; if even that fails, the loop stops.
                try {
                    eventType = xpp.nextToken();
                } catch (Exception next) {
                    next.printStackTrace();
                    break;
                }
            }
        }

        // An empty string signals that parsing ran, in contrast to the null returned when there
        // was no input or no parser.
        return "";
    }
}
