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
 * Parses the XML description of nodes, scenes and folders and inserts or updates each record in
 * the node, property, scene and room stores. It returns null when there is no description or no
 * parser could be made, and an empty string once the whole document has been walked.
 */
public class NodesTask extends DataTask {

    public NodesTask(String description, String url, Context context, TaskListener listener) {
        super("ProcessNodesTask", description, url, context, listener);
    }

    @Override
    protected String fetch() {

        if(description == null)
            return null;

        XmlPullParser xpp = null;
        try {
            xpp = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        if(xpp == null) {
            AgaveLogger.debug("ProcessNodesTask", "Failed to create parser");
            return null;
        }

        try {
            xpp.setInput(new StringReader(description));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        // Zero is XmlPullParser.START_DOCUMENT, so if reading the first event fails the loop
        // starts as if at the document start.
        int eventType = 0;
        try {
            eventType = xpp.getEventType();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        Boolean notAted_inMembers = false;
        Boolean notAted_inFolder = false;
        Boolean notAted_inGroup = false;
        Boolean notAted_inNode = false;
        Boolean notAted_inNodeInfo = false;

        NodeDataSource nodes = new NodeDataSource(context);
        SceneDataSource scenes = new SceneDataSource(context);
        RoomDataSource rooms = new RoomDataSource(context);
        PropertyDataSource properties = new PropertyDataSource(context);

        String notAted_mOdel = "";
        Node2 notAted_node = null;
        ConnectionInfo notAted_folder = null;
        String notAted_manuFactuRer = "";
        String notAted_clasS = "";
        GroupInfo notAted_group = null;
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

                        // nodeInfo and node are checked before anything else. While either is
                        // open, every other start tag goes to the node branch below, so group and
                        // folder are only recognised outside a node.
                        if(name.equalsIgnoreCase("nodeInfo")) {
                            notAted_inNodeInfo = true;
                        } else if(name.equalsIgnoreCase("node")) {
                            notAted_node = new Node2();
                            String flag = xpp.getAttributeValue(null, "flag");
                            notAted_node.setFlag(flag);
                            notAted_inNode = true;
                            // Category, model and manufacturer are buffered per node and cleared
                            // here, so a node without them does not inherit the previous node's
                            // values.
                            notAted_manuFactuRer = "";
                            notAted_clasS = "";
                            notAted_mOdel = "";
                        } else if(!notAted_inNode && !notAted_inNodeInfo) {
                            if (name.equalsIgnoreCase("group")) {
                                notAted_group = new GroupInfo();
                                String flag = xpp.getAttributeValue(null, "flag");
                                notAted_group.setFlag(flag);
                                notAted_inGroup = true;
                            } else if(notAted_inGroup) {
                                // address and name match case-sensitively, while the other group
                                // fields ignore case.
                                if (name.equals("address")) {
                                    notAted_group.setAddress(xpp.nextText());
                                }
                                else if (name.equals("name")) {
                                    notAted_group.setName(xpp.nextText());
                                }
                                else if (name.equalsIgnoreCase("elk_id")) {
                                    notAted_group.setElkId(xpp.nextText());
                                }
                                else if (name.equalsIgnoreCase("enabled")) {
                                    notAted_group.setEnabled(Boolean.valueOf(xpp.nextText().equalsIgnoreCase("true")));
                                }
                                else if (name.equalsIgnoreCase("devicegroup")) {
                                    notAted_group.setGroup(xpp.nextText());
                                }
                                else if (name.equalsIgnoreCase("parent")) {
                                    notAted_group.setParent(xpp.nextText());
                                }  else if (name.equalsIgnoreCase("members")) {
                                    notAted_inMembers = true;
                                }
                                else if (notAted_inMembers && name.equalsIgnoreCase("link")) {
                                    String type = xpp.getAttributeValue(null, "type");

                                    // Link type 16 is stored as a node member, and types 32 or 0 as a
                                    // group member. Links of any other type are dropped.
                                    if(type.equals("16"))
                                        notAted_group.addNodeAddress(xpp.nextText());
                                    else if (xpp.getAttributeValue(null, "type").equals("32") ||
                                            xpp.getAttributeValue(null, "type").equals("0"))
                                        notAted_group.addGroupAddress(xpp.nextText());
                                }
                            } else if (!name.equalsIgnoreCase("folder")) {
                                if (notAted_inFolder) {
                                    if (name.equals("address"))
                                        notAted_folder.setName(xpp.nextText());
                                    else if (name.equals("name"))
                                        notAted_folder.setHost(xpp.nextText());
                                }
                            } else {
                                notAted_folder = new ConnectionInfo();
                                // The folder's flag attribute must be an integer.
                                notAted_folder.setTimeout(Integer.parseInt(xpp.getAttributeValue(null, "flag")));
                                notAted_inFolder = true;
                            }
                        } else {
                            if(name.equals("address"))
                                notAted_node.setAddress(xpp.nextText());
                            else if(name.equals("name"))
                                notAted_node.setName(xpp.nextText());
                            else if(name.equals("type"))
                                notAted_node.setType(xpp.nextText());
                            else if(name.equals("family"))
                                notAted_node.setFamily(Integer.parseInt(xpp.nextText()));
                            else if(name.equals("pnode"))
                                notAted_node.setPrimary(xpp.nextText());
                            else if(name.equalsIgnoreCase("elk_id"))
                                notAted_node.setElkId(xpp.nextText());
                            else if(name.equalsIgnoreCase("enabled"))
                                notAted_node.setEnabled(Boolean.valueOf(xpp.nextText().equalsIgnoreCase("true")));
                            else if(name.equalsIgnoreCase("property")) {
                                PropertyInfo property = new PropertyInfo();
                                property.setId(xpp.getAttributeValue(null, "id"));
                                try {
                                    int precision = 0;
                                    // Precision is only stored when prec parses to a positive
                                    // number. A missing, zero or malformed value leaves the
                                    // PropertyInfo default.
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
                                    // Integer.parseInt throws NumberFormatException on a missing
                                    // or non-integer value, so both cases store 0.
                                    property.setValue(Integer.parseInt(xpp.getAttributeValue(null, "value")));
                                } catch (NumberFormatException ignored) {
                                    property.setValue(0);
                                }
                                property.setUnit(xpp.getAttributeValue(null, "uom"));
                                property.setFormatted(xpp.getAttributeValue(null, "formatted"));
                                notAted_node.addProperty(property);
                            } else if(!name.equalsIgnoreCase("parent") && !name.equalsIgnoreCase("family")) {
                                if(name.equalsIgnoreCase("cat")) {
                                    notAted_clasS = xpp.nextText();
                                } else if(name.equalsIgnoreCase("model")) {
                                    notAted_mOdel = xpp.nextText();
                                } else if(name.equalsIgnoreCase("mfg")) {
                                    notAted_manuFactuRer = xpp.nextText();
                                }
                            } else {
                                notAted_node.setParent(xpp.nextText());
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:

                        name = xpp.getName();

                        if(!name.equalsIgnoreCase("node") && !name.equalsIgnoreCase("nodeInfo") &&
                                !name.equalsIgnoreCase("group") && !name.equalsIgnoreCase("folder")) {
                            if(name.equalsIgnoreCase("members"))
                                notAted_inMembers = false;
                            else if(name.equalsIgnoreCase("devtype")) {
                                // The category becomes a type prefixed with "4."; for example, cat
                                // 7 gives "4.7". This replaces any type set earlier from a type
                                // tag. The model wins over the manufacturer unless the model is
                                // empty.
                                notAted_node.setType("4." + notAted_clasS);
                                notAted_node.setModel(notAted_mOdel.equals("") ? notAted_manuFactuRer: notAted_mOdel);
                            }
                        } else {
                            // A node is saved when its own end tag arrives outside nodeInfo.
                            // Inside nodeInfo, saving waits until nodeInfo itself closes. Because
                            // this check comes first, an open node takes precedence over group and
                            // folder state.
                            if((notAted_inNode && !notAted_inNodeInfo) ||
                                    (notAted_inNodeInfo && name.equalsIgnoreCase("nodeInfo"))) {
                                // Save node to database
                                int index = nodes.findNodeId(notAted_node.getAddress());
                                // The lookup returns a negative index when the address is not
                                // stored yet. That means insert; otherwise the row at that index
                                // is updated.
                                if(index >= 0)
                                    nodes.updateNode(index, notAted_node);
                                else
                                    nodes.addNode(notAted_node);

                                // Save properties to database
                                List<PropertyInfo> list = notAted_node.getProperties();
                                for(PropertyInfo property : list) {
                                    // Properties are matched by node address plus property id, so
                                    // re-reading a node updates its properties instead of
                                    // duplicating them.
                                    index = properties.findPropertyId(notAted_node.getAddress(), property.getId());
                                    if(index < 0)
                                        properties.addProperty(property, notAted_node.getAddress());
                                    else
                                        properties.updateProperty(index, property, notAted_node.getAddress());
                                }
                                // The state is cleared so that tags after this node are not
                                // written into it.
                                notAted_inNode = false;
                                notAted_inNodeInfo = false;
                                notAted_node = null;
                            } else if(notAted_inGroup) {
                                // Scenes are matched on the group's address and folders on their address,
                                // using the same negative-index-means-insert rule.
                                int index = scenes.getSceneId(notAted_group.getAddress());
                                if(index < 0)
                                    scenes.insertScene(notAted_group);
                                else
                                    scenes.updateScene(index, notAted_group);
                                notAted_inGroup = false;
                                notAted_group = null;
                            } else if(notAted_inFolder) {
                                int index = rooms.getFolderIdByAddress(notAted_folder.getName());
                                if(index < 0) {
                                    rooms.addFolder(notAted_folder);
                                } else {
                                    rooms.updateFolder(index, notAted_folder);
                                }
                                notAted_inFolder = false;
                                notAted_folder = null;
                            }
                        }
                        break;
                }
                // nextToken also reports comments, whitespace and similar tokens, which fall
                // through the switch. Elements read with nextText leave the parser on their end
                // tag, so that end tag never reaches the END_TAG case. Only container tags such as
                // members and devtype are seen closing there.
                eventType = xpp.nextToken();
            } catch(Exception e) {
                e.printStackTrace();
                try {
                    eventType = xpp.nextToken();
                } catch (Exception next) {
                    next.printStackTrace();
                    break;
                }
            }
        }

        return "";
    }
}
