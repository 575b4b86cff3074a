/*
 * Parses the programs XML held in description and saves each program element as a Rule through
 * ProgramDataSource. A pull parser walks the events: a program start tag creates the current Rule,
 * the name and time child tags fill it, and the program end tag either updates the stored row
 * found by the rule's id or adds a new one, then clears the current Rule. Times are rewritten from
 * a slash-separated four-digit-year form into a compact two-digit-year form. Returns null when
 * there is no input or no parser, otherwise an empty string once the walk ends, even if an
 * exception stopped it early.
 */
package com.lorrafen.apps.agave.sync;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.ProgramDataSource;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.Rule;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProgramsTask extends DataTask {

    /**
     * Passes the fixed label ProcessProgramsTask ahead of the caller's arguments to the DataTask
     * constructor.
     */
    public ProgramsTask(String description, String task, Context context, TaskListener listener) {
        super("ProcessProgramsTask", description, task, context, listener);
    }

    @Override
    protected String fetch() {

        ProgramDataSource programDataSource = new ProgramDataSource(context);
        // Both formats are built on each call and use the device's default locale; isoFormat reads
        // the incoming times and agaveFormat writes the stored ones.
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat agaveFormat = new SimpleDateFormat("yyMMdd HH:mm:ss", Locale.getDefault());

        // A null payload ends the task before any parsing or store access, returning null rather
        // than the empty string of a finished walk.
        if(description == null) {
            return null;
        }

        XmlPullParser mParser = null;
        try {
            // If the factory throws, the trace is printed and mParser stays null, which the next
            // check turns into a null result.
            mParser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        if (mParser == null) {
            AgaveLogger.debug("ProcessProgramsTask", "Failed to create parser");
            return null;
        }

        try {
            // A failure here only prints the trace, and the walk below still runs on the parser as
            // it is.
            mParser.setInput(new StringReader(description));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        int mEventType;
        Rule rule = null;
        try {
            mEventType = mParser.getEventType();
            // The walk ends at END_DOCUMENT or at the first exception of any kind, so programs
            // already closed stay saved while the rest of the document is dropped.
            while (mEventType != XmlPullParser.END_DOCUMENT) {
                switch (mEventType) {
                    case XmlPullParser.START_TAG:
                        String name = mParser.getName();

                        // Tag names match case-insensitively. The id attribute becomes the id,
                        // which later serves as the lookup key; optional attributes are copied
                        // only when present.
                        if (name.equalsIgnoreCase("program")) {
                            rule = new Rule();
                            rule.setId(mParser.getAttributeValue(null,"id"));

                            if( mParser.getAttributeValue(null,"parentId") != null ) {
                                rule.setParentId(mParser.getAttributeValue(null, "parentId"));
                            }
                            if( mParser.getAttributeValue(null,"status") != null ) {
                                rule.setStatus(mParser.getAttributeValue(null, "status"));
                            }
                            if( mParser.getAttributeValue(null,"folder") != null ) {
                                // folder is true for any value ending in true, while enabled and
                                // runAtStartup need exactly the lower-case string true.
                                rule.setFolder(mParser.getAttributeValue(null, "folder").endsWith("true"));
                            }
                            if( mParser.getAttributeValue(null,"enabled") != null ) {
                                rule.setEnabled(mParser.getAttributeValue(null, "enabled").equals("true"));
                            }
                            if( mParser.getAttributeValue(null,"runAtStartup") != null ) {
                                rule.setRunAtStartup(mParser.getAttributeValue(null, "runAtStartup").equals("true"));
                            }
                            if( mParser.getAttributeValue(null,"running") != null )  {
                                rule.setRunning(mParser.getAttributeValue(null, "running"));
                            }

                        } else if (name.equalsIgnoreCase("name")) {
                            // nextText returns the element's text and leaves the parser on its end
                            // tag, which the nextToken at the bottom of the loop then steps past,
                            // so the switch never sees that end tag.
                            rule.setName(mParser.nextText());
                        } else if (name.equalsIgnoreCase("lastRunTime")) {
                            try {
                                // The time text is parsed as yyyy/MM/dd HH:mm:ss and written as
                                // yyMMdd HH:mm:ss, so the century digits and slashes are dropped
                                // and the clock part is kept; text that does not parse stores an
                                // empty time instead of ending the program.
                                rule.setLastRunTime(agaveFormat.format(isoFormat.parse(mParser.nextText())));
                            } catch (ParseException e) {
                                rule.setLastRunTime("");
                            }
                        } else if (name.equalsIgnoreCase("lastFinishTime")) {
                            try {
                                rule.setLastFinishTime(agaveFormat.format(isoFormat.parse(mParser.nextText())));
                            } catch (ParseException e) {
                                rule.setLastFinishTime("");
                            }
                        } else if (name.equalsIgnoreCase("nextScheduledRunTime")) {
                            try {
                                rule.setNextRunTime(agaveFormat.format(isoFormat.parse(mParser.nextText())));
                            } catch (ParseException e) {
                                rule.setNextRunTime("");
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        name = mParser.getName();

                        if (name.equalsIgnoreCase("program")) {
                            if (rule != null) {
                                // A positive row id means the program is already stored, and the
                                // lookup runs a second time to pass that id to updateProgram; zero
                                // or less adds the rule as new.
                                if( programDataSource.getProgramIdByFid(rule.getId()) > 0 ) {
                                    programDataSource.updateProgram(programDataSource.getProgramIdByFid(rule.getId()), rule);
                                } else {
                                    programDataSource.addProgram(rule);
                                }

                                // Clearing the current rule keeps a later program end tag with no
                                // new start from saving the same object again.
                                rule = null;
                            }
                        }
                        break;
                }
                // nextToken also reports text, comments and other tokens besides tags; the switch
                // ignores them.
                mEventType = mParser.nextToken();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

}
