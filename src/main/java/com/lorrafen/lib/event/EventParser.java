/*
 * Reads one XML event document from a stream with a reusable pull parser. Element by element, it
 * fills instance fields with the control code, action, node, fmtAct and collected attributes.
 * After the whole document is read, it hands them once to EventDispatcher.dispatch along with the
 * listener. parse clears those fields at the start of each call, but sid and seqnum keep their
 * last values, so calls on one instance share state.
 */
package com.lorrafen.lib.event;

import com.lorrafen.lib.callback.ConnectionListener;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EventParser {

    /**
     * May be null, or never set. It is passed to dispatch as is, and a null listener makes
     * dispatch log instead.
     */
    private ConnectionListener listener;

    private String mControl = "";  // Event type code (_0 .. _23 or ST)
    private String mAction  = "";
    /**
     * Starts null but parse sets it to "", so dispatch sees "" when the document has no node
     * element.
     */
    private String mNode    = null;
    /**
     * Collects attributes from all elements of a document. A later element with the same name
     * overwrites an earlier one: an action attribute "id" followed by a var attribute "id" keeps
     * the var value.
     */
    private Map<String, String> mAttributes = new HashMap<>();
    private String mFmtAct  = "";

    private String sid      = "";
    /**
     * Stays -1 until an Event element is read. parse does not reset it, so a document without one
     * dispatches the previous document's number.
     */
    private int seqnum      = -1;
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * newInstance can throw XmlPullParserException, which is why the constructor declares it.
     */
    private XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
    XmlPullParser parser;

    /**
     * The parser is created once here and reused by every parse call through setInput.
     */
    public EventParser() throws XmlPullParserException {
        parserFactory.setNamespaceAware(true);
        parser = parserFactory.newPullParser();
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void parse(InputStream stream) throws IOException, XmlPullParserException {

        // setInput resets the parser to the new stream and decodes it as UTF-8.
        parser.setInput(stream, "utf-8");

        // This clears the previous document's values so they do not leak into this dispatch; sid
        // and seqnum are left as they are.
        mAttributes.clear();
        mControl    = "";
        mAction     = "";
        mNode       = "";
        mFmtAct     = "";

        // Only start tags do any work. Because the loop stops on END_DOCUMENT, the body never sees
        // that event.
        for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            switch (eventType) {
                case XmlPullParser.START_DOCUMENT: // Not currently handled
                    continue;
                case XmlPullParser.START_TAG:
                    // handleStartTag may call nextText, which moves the parser to the element's
                    // end tag. The next call to next() then continues after that element, not
                    // inside it.
                    handleStartTag(parser.getPrefix(), parser.getName(), parser);
                    break;
                case XmlPullParser.END_TAG:
                    handleEndTag(parser.getPrefix(), parser.getName(), parser);
                    break;
                case XmlPullParser.END_DOCUMENT: // Not currently handled
                case XmlPullParser.COMMENT:
                case XmlPullParser.DOCDECL:
                case XmlPullParser.ENTITY_REF:
                case XmlPullParser.IGNORABLE_WHITESPACE:
                case XmlPullParser.PROCESSING_INSTRUCTION:
                case XmlPullParser.TEXT:
                default:
                    break;
            }
        }

        // Dispatch happens once per document with the final field values. If several control
        // elements appear, only the last text is kept.
        EventDispatcher.dispatch(seqnum, mControl, mAction, mNode, mAttributes, mFmtAct, listener);
    }

    private void handleStartTag(final String prefix,
                                final String name,
                                XmlPullParser parser) throws IOException, XmlPullParserException {

        // Element names match ignoring case, so "EVENT" or "Control" also match. Attributes are
        // looked up with a null namespace. parseInt throws NumberFormatException when seqnum is
        // missing (null) or not an integer, and that ends parse before dispatch.
        if (name.equalsIgnoreCase("Event")) {
            sid         =     parser.getAttributeValue(null, "sid");    // Session ID
            seqnum      = Integer.parseInt(parser.getAttributeValue(null, "seqnum"));  // Sequence Number
        } else if (name.equalsIgnoreCase("control")) {
            // Event type code, such as _0 or ST
            this.mControl = parser.nextText();
        } else if (name.equalsIgnoreCase("action")) {
            // The attributes are copied before nextText, because nextText moves the parser past
            // this start tag.
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            // nextText throws XmlPullParserException if the element holds child elements instead
            // of plain text, and that stops the whole parse.
            this.mAction = parser.nextText();
        } else if (name.equalsIgnoreCase("node")) {
            this.mNode = parser.nextText();
        } else if (name.equalsIgnoreCase("fmtAct")) {
            this.mFmtAct = parser.nextText();
        } else if (name.equalsIgnoreCase("eventInfo")) {
            // Additional attributes
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
        } else if (name.equalsIgnoreCase("var")) {
            // var elements add only their attributes; their text content is not read.
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
        } else {
            // For any other element, both the attributes and the element's own text go into the
            // map. For example, <level unit="%">42</level> adds unit=% and level=42. An element
            // with child elements makes nextText throw.
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            mAttributes.put(parser.getName(), parser.nextText());
        }
    }

    private void handleEndTag(final String prefix,
                              final String name,
                              XmlPullParser parser) {
    }

}
