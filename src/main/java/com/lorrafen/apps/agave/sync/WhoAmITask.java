/*
 * Reads the controller description XML, saves the controller id, app version and two feature flags
 * to AgavePrefs, and returns the controller id. Two flags track position: inRoot holds from a root
 * start tag to its end, inFeatures from a features start tag to its end. Inside root an id element
 * is the controller id; otherwise inside features each id element selects which feature the
 * following isInstalled and isAvailable elements describe. At the features end tag the Elk
 * preference becomes true only when Elk is both available and installed, and the weather
 * preference when weather is installed. Returns null without input or parser.
 */
package com.lorrafen.apps.agave.sync;

import android.content.Context;

import com.lorrafen.apps.agave.R;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.AgavePrefs;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WhoAmITask extends DataTask {

    public WhoAmITask(String description, String task, Context context, TaskListener listener) {
        super("ProcessWhoAmITask", description, task, context, listener);
    }

    @Override
    protected String fetch() throws IOException {

        if(description == null) {
            return null;
        }

        XmlPullParser mParser = null;
        try {
            mParser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        if (mParser == null) {
            AgaveLogger.info("ProcessWhoAmITask", "Failed to create parser");
            return null;
        }

        try {
            mParser.setInput(new StringReader(description));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        // controllerId stays null unless an id is read while inside root, so a document without
        // one returns null.
        String controllerId = null;
        // hasWeather and hasElk mark which feature the latest id named; the installed and
        // available flags are only ever set to true and are read once, at the features end tag.
        boolean hasWeather = false;
        boolean weatherInstalled = false;
        boolean hasElk = false;
        boolean elkInstalled = false;
        boolean elkAvailable = false;

        boolean inRoot = false, inFeatures = false;

        int mEventType;
        // Only XmlPullParserException is caught here; an IOException from nextText leaves fetch
        // through its throws clause.
        try {
            mEventType = mParser.getEventType();
            while( mEventType != XmlPullParser.END_DOCUMENT ) {
                switch(mEventType) {
                    case XmlPullParser.START_TAG:
                        String name = mParser.getName();

                        if( name.equalsIgnoreCase( "root" ) ) {
                            inRoot = true;
                        }

                        if( name.equalsIgnoreCase("features")) {
                            inFeatures = true;
                        }

                        if( name.equalsIgnoreCase("app_version")) {
                            // app_version is saved wherever it appears, whether inside root,
                            // features or neither.
                            AgavePrefs.setAppVersion(mParser.nextText(), context);
                        }

                        if( name.equalsIgnoreCase( "controls" ) ) {
                        }

                        // Because root is tested first, the features branch runs only while no
                        // root element is open.
                        if( inRoot ) {
                            if (name.equalsIgnoreCase("id")) {
                                // Each id inside root overwrites the saved controller id, so the
                                // last one wins, and the debug line reads the value back from the
                                // preferences.
                                controllerId = mParser.nextText();
                                AgavePrefs.setControllerId(controllerId, context);
                                AgaveLogger.debug("ProcessWhoAmITask", AgavePrefs.getControllerId(context));
                            }

                        } else if( inFeatures ) {
                            // 21020 is the weather feature, 21090 the Elk feature
                            if (name.equalsIgnoreCase("id")) {
                                String featureId = mParser.nextText();
                                // An id other than the two known ones clears both markers, so the
                                // isInstalled and isAvailable that follow it are ignored.
                                if (featureId.equals("21020")) {
                                    hasWeather = true;
                                    hasElk = false;
                                } else if (featureId.equals("21090")) {
                                    hasElk = true;
                                    hasWeather = false;
                                }  else {
                                    hasWeather = false;
                                    hasElk = false;
                                }
                            }
                            if( hasWeather ) {
                                // The && means nextText runs only when the name matches, and it
                                // leaves the parser on that element's end tag.
                                if (name.equalsIgnoreCase("isInstalled") && mParser.nextText().equals("true")) {
                                    weatherInstalled = true;
                                }
                            }

                            if( hasElk ) {
                                if (name.equalsIgnoreCase("isInstalled") && mParser.nextText().equals("true")) {
                                    elkInstalled = true;
                                }
                                if (name.equalsIgnoreCase("isAvailable") && mParser.nextText().equals("true")) {
                                    elkAvailable = true;
                                }
                            }

                        }

                        break;

                    case XmlPullParser.END_TAG:
                        name = mParser.getName();
                        if( name.equalsIgnoreCase( "root" ) ) {
                            inRoot = false;
                        }

                        if( name.equalsIgnoreCase( "controls" ) ) {
                        }
                        if( name.equalsIgnoreCase("features")) {
                            // For example, Elk listed with isInstalled true but isAvailable false
                            // stores false here.
                            if( elkAvailable && elkInstalled ) {
                                AgaveLogger.debug("ProcessWhoAmITask", "Available: " + elkAvailable + ": Installed: " + elkInstalled);
                                AgavePrefs.setBoolean(context.getString(R.string.pref_elk_installed_key), true, context);
                            } else {
                                AgavePrefs.setBoolean(context.getString(R.string.pref_elk_installed_key), false, context);
                            }

                            // weatherInstalled needs no availability check, so an installed
                            // weather feature alone stores true.
                            if (weatherInstalled) {
                                AgavePrefs.setBoolean(context.getString(R.string.pref_weather_allowed_key), true, context);
                            } else {
                                AgavePrefs.setBoolean(context.getString(R.string.pref_weather_allowed_key), false, context);
                            }

                            // Leaving features here lets a later id outside root and features be
                            // ignored.
                            inFeatures = false;
                        }
                        break;
                }
                // nextToken also reports text and comment tokens, which fall through the switch
                // untouched.
                mEventType = mParser.nextToken();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        return controllerId;
    }
}
