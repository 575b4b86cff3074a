/*
 * Parses a node's XML description and stores each property under the node's address through
 * PropertyDataSource. fetch records the text of the address element and sets a flag between the
 * properties tags. Each property tag inside them becomes a PropertyInfo built from its id, prec,
 * value, uom and formatted attributes. A property is updated when findPropertyId returns a
 * positive id and added otherwise. fetch returns null when there is no text or no parser, and an
 * empty string otherwise.
 */
package com.lorrafen.apps.agave.sync;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.PropertyDataSource;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.PropertyInfo;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NodeDetailsTask extends DataTask {

    public NodeDetailsTask(String urlString, String cmd, Context ctx, TaskListener listener) {
        super("ProcessNodeDetailsTask", urlString, cmd, ctx, listener);
    }

    @Override
    protected String fetch() {
        if (description == null) {
            return null;
        }

        PropertyDataSource propertyStore = new PropertyDataSource(context);

        XmlPullParser parser = null;
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        if (parser == null) {
            AgaveLogger.debug("ProcessNodeDetailsTask","Failed to create parser");
            return null;
        }

        try {
            parser.setInput(new StringReader(description));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        try {
            int eventType = parser.getEventType();
            Boolean inProperties = false;
            String address = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        String nodeName = parser.getName();

                        // Matched case-sensitively, unlike the other tags; properties read before
                        // any address element are stored with a null address.
                        if (nodeName.equals("address")) {
                            address = parser.nextText();
                        } else if (nodeName.equalsIgnoreCase("properties")) {
                            inProperties = true;
                        } else if (inProperties && nodeName.equalsIgnoreCase("property")) {
                            PropertyInfo propertyInfo = new PropertyInfo();
                            propertyInfo.setId(parser.getAttributeValue(null, "id"));

                            try {
                                // Precision is set only for a positive prec; a missing,
                                // non-numeric, zero or negative prec leaves it unset here.
                                int i = 0;
                                String str_p = parser.getAttributeValue(null, "prec");
                                if (str_p != null) {
                                    try {
                                        i = Integer.parseInt(str_p);
                                    } catch (NumberFormatException b) {
                                        AgaveLogger.debug("ProcessNodeDetailsTask", "'prec' format exception: " + str_p);
                                        i = 0;
                                    }
                                } else {
                                    i = 0;
                                }

                                if (i > 0) {
                                    propertyInfo.setPrecision(i);
                                }
                            } catch (NumberFormatException e) {
                                propertyInfo.setPrecision(0);
                            }

                            try {
                                // Values must be whole numbers: value="12.5" or a missing value
                                // makes parseInt throw, and 0 is stored instead.
                                propertyInfo.setValue(Integer.parseInt(parser.getAttributeValue(null, "value")));
                            } catch (NumberFormatException e) {
                                propertyInfo.setValue(0);
                            }

                            propertyInfo.setUnit(parser.getAttributeValue(null, "uom"));
                            propertyInfo.setFormatted(parser.getAttributeValue(null, "formatted"));
                            // findPropertyId is called a second time to get the id passed to
                            // updateProperty.
                            if (propertyStore.findPropertyId(address, propertyInfo.getId()) > 0) {
                                propertyStore.updateProperty(propertyStore.findPropertyId(address, propertyInfo.getId()), propertyInfo, address);
                            } else {
                                propertyStore.addProperty(propertyInfo, address);
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        nodeName = parser.getName();
                        if (nodeName.equalsIgnoreCase("property")) {

                        } else if (nodeName.equalsIgnoreCase("properties")) {
                            inProperties = false;
                        }
                        break;

                    case XmlPullParser.TEXT:
                        break;
                }

                eventType = parser.nextToken();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }
}
