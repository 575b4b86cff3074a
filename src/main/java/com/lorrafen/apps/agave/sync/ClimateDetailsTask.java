/*
 * Parses the XML text in description and stores each element as a named value through
 * ClimateDataSource, updating a stored value with the same name or inserting a new one. fetch
 * walks the pull-parser events. Every start tag other than climate becomes one entry whose value
 * is the element's text, while the climate tag yields four entries taken from its attributes.
 * saveEntry writes the shared entry field and then clears it, so fetch must set both name and
 * value before each call. fetch returns null when there is no text or no parser, and an empty
 * string otherwise.
 */
package com.lorrafen.apps.agave.sync;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.ClimateDataSource;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.data.weather.WeatherValue;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ClimateDetailsTask extends DataTask {
    /**
     * Scratch record shared by fetch and saveEntry; saveEntry reads it, then resets its name and
     * value to null after each write.
     */
    WeatherValue entry = null;
    ClimateDataSource climateStore;

    public ClimateDetailsTask(String urlString, String cmd, Context ctx, TaskListener listener) {
        super("ProcessClimateDetailsTask", urlString, cmd, ctx, listener);
    }

    @Override
    protected String fetch() {
        if (description == null) {
            return null;
        }

        // A new data source is created on each fetch and handed to saveEntry through the
        // climateStore field.
        climateStore = new ClimateDataSource(context);

        XmlPullParser parser = null;
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        if (parser == null) {
            AgaveLogger.debug("ProcessClimateDetailsTask","Failed to create parser");
            return null;
        }


        try {
            parser.setInput(new StringReader(description));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        try {
            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    // nextText reads the element's text and leaves the parser on its end tag, so a
                    // leaf element such as <temp>21</temp> is saved with name temp and value 21.
                    case XmlPullParser.START_TAG: {
                        if (!parser.getName().equals("climate")) {
                            entry = new WeatherValue();
                            entry.setName(parser.getName());
                            entry.setValue(parser.nextText());
                            if (entry.getName() != null) {
                                saveEntry();
                            }
                        } else {
                            // The four attribute values are saved under fixed names, and any of
                            // them is null when its attribute is absent.
                            entry = new WeatherValue();
                            entry.setName("Enabled");
                            entry.setValue(parser.getAttributeValue(null, "enabled"));
                            saveEntry();
                            entry.setName("LocID");
                            entry.setValue(parser.getAttributeValue(null, "locationId"));
                            saveEntry();
                            entry.setName("Source");
                            entry.setValue(parser.getAttributeValue(null, "rss"));
                            saveEntry();
                            entry.setName("LastUpdate");
                            entry.setValue(parser.getAttributeValue(null, "lastUpdatedTS"));
                            saveEntry();
                        }
                    } break;
                }
                eventType = parser.nextToken();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    private void saveEntry() {
        // A non-negative id means a row with this name exists and is updated; a negative id
        // inserts a new row.
        int id = climateStore.findIdByNode(entry.getName());
        if (id >= 0) {
            climateStore.updateClimate(id, entry.getName(), entry.getValue());
            AgaveLogger.debug("ProcessClimateDetailsTask", " Update - " + entry.getName());
        } else {
            climateStore.insertClimate(entry.getName(), entry.getValue());
            AgaveLogger.debug("ProcessClimateDetailsTask", " - " + entry.getName());
        }

        AgaveLogger.debug("ProcessClimateDetailsTask", entry.getName());

        // Clearing here is what lets the climate branch reuse one entry object for its four saves.
        entry.setName(null);
        entry.setValue(null);
    }
}
