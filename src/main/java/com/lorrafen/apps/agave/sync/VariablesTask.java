/*
 * Stores variable values along with their names, read from two XML payloads. buildVariableNames
 * first maps each e element's numeric id to its name attribute; then fetch walks the values
 * document, building one Property per var element from its type and id attributes and its init,
 * val, ts and prec children. At each var end tag the property takes its name from the map by its
 * id, then updates the row matched by id and type or inserts a new one. Returns null if either
 * payload is null or no parser can be made, otherwise "200" once the walk ends, even after an
 * exception.
 */
package com.lorrafen.apps.agave.sync;

import android.content.Context;

import com.lorrafen.apps.agave.data.store.VariableDataSource;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.Property;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VariablesTask extends DataTask {

    private final String variableNamesXml;
    /**
     * The same string is handed to DataTask as its description; fetch reads this field.
     */
    private final String xmlData;

    public VariablesTask(String xmlData, String variableNamesXml, String task, Context context, TaskListener listener) {
        super("ProcessVariablesTask", xmlData, task, context, listener);
        this.xmlData = xmlData;
        this.variableNamesXml = variableNamesXml;
    }

    @Override
    protected String fetch() {

        // True from a var start tag until its end tag, so init, val, ts and prec tags outside a
        // var are ignored.
        Boolean inVar = false;

        VariableDataSource dataSource = new VariableDataSource(context);
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
        SimpleDateFormat agaveFormat = new SimpleDateFormat("yyMMdd HH:mm:ss", Locale.getDefault());

        // A null values payload returns before the names payload is parsed or the store is
        // touched.
        if(xmlData == null) {
            return null;
        }

        XmlPullParser mParser = null;
        try {
            mParser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        if (mParser == null) {
            AgaveLogger.debug("ProcessVariablesTask", "Failed to create parser");
            return null;
        }

        try {
            mParser.setInput(new StringReader(xmlData));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        int mEventType;
        Property property = null;

        try {

            // The names are built before the values walk so every var end tag can look its name up
            // in the finished map.
            Map<Integer, String> varNames = buildVariableNames(variableNamesXml);
            // Without the name list (its request failed) nothing is stored, so saved names are
            // not overwritten with null, and the sync reports failure.
            if (varNames == null) {
                return null;
            }

            mEventType = mParser.getEventType();
            while (mEventType != XmlPullParser.END_DOCUMENT) {
                switch (mEventType) {
                    case XmlPullParser.START_TAG:
                        String name = mParser.getName();

                        if (name.equalsIgnoreCase("var")) {
                            property = new Property();
                            // No Data is always overwritten by the map lookup at the var end tag
                            // before saving, so an id with no entry is saved with a null name.
                            property.setName("No Data");
                            inVar = true;

                            if( mParser.getAttributeValue(null,"type") != null ) {
                                // The type attribute is stored as the type. A non-numeric value
                                // throws NumberFormatException, which the outer catch turns into
                                // the end of the walk.
                                property.setType(Integer.parseInt(mParser.getAttributeValue(null, "type")));
                            }

                            // The id keys both the name map and the stored-row lookup.
                            if( mParser.getAttributeValue( null, "id" ) != null ) {
                                property.setId(Integer.parseInt(mParser.getAttributeValue(null, "id")));
                            }

                        } else if (inVar) {
                            if (name.equalsIgnoreCase("init")) {
                                // init goes to init value, val to value, prec to precision, all
                                // parsed as integers; ts is kept as raw text.
                                property.setInitValue(Integer.parseInt(mParser.nextText()));
                            } else if (name.equalsIgnoreCase("val")) {
                                property.setValue(Integer.parseInt(mParser.nextText()));
                            } else if (name.equalsIgnoreCase("ts")) {
                                // The timestamp is saved as raw text with no date-format
                                // conversion.
                                property.setTimestamp(mParser.nextText());
                            } else if (name.equalsIgnoreCase("prec")) {
                                property.setPrecision(Integer.parseInt(mParser.nextText()));
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        // The property is saved only at its var end tag, so a var missing a child
                        // keeps whatever Property holds for that field.
                        if(mParser.getName().equalsIgnoreCase("var")) {
                            if(property != null ) {
                                property.setName(varNames.get(property.getId()));
                                // Variables are matched on the pair of id and type, so one id
                                // under two types gives two rows; a result above zero is the row
                                // to update, and the lookup runs again to pass it on.
                                if (dataSource.getVariableId(property.getId(), property.getType()) > 0) {
                                    dataSource.updateVariable(dataSource.getVariableId(property.getId(), property.getType()), property);
                                } else {
                                    dataSource.insertVariable(property);
                                }

                                // Resetting both leaves child tags ignored until the next var
                                // starts a new property.
                                inVar = false;
                                property = null;
                            }
                        }
                        break;
                }
                // nextToken also reports text and comment tokens, which the switch ignores.
                mEventType = mParser.nextToken();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The same "200" is returned whether the walk reached the document end or stopped on an
        // exception.
        return "200";
    }

    /**
     * Maps each e element's id attribute, parsed as an integer, to its name attribute; for example
     * an e tag with id 3 and name Pump adds the entry 3 to Pump, and a repeated id keeps the last
     * name. Returns null only for a null payload or a missing parser; a parse error ends the walk
     * and returns the entries read so far, possibly none.
     */
    private Map<Integer, String> buildVariableNames(String xml) {
        XmlPullParser mParser = null;
        Map<Integer, String> names = new HashMap<>();

        if(xml == null) {
            return null;
        }

        try {
            mParser = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        if (mParser == null) {
            AgaveLogger.debug("GetVariableDetails", "Failed to create parser");
            return null;
        }

        try {
            mParser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        int mEventType;
        try {
            mEventType = mParser.getEventType();
            while( mEventType != XmlPullParser.END_DOCUMENT ) {
                switch(mEventType) {
                    case XmlPullParser.START_TAG:
                        String name = mParser.getName();
                        if( name.equalsIgnoreCase("e") ) {
                            // A missing or non-numeric id makes parseInt throw, which ends the
                            // walk through the catch below.
                            names.put(Integer.parseInt(mParser.getAttributeValue(null, "id")), mParser.getAttributeValue(null, "name"));
                        }
                        break;
                }

                mEventType = mParser.nextToken();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return names;
    }
}
