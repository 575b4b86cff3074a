/*
 * Holds a list of variable properties, edits their names and precision in place, serializes them
 * as an XML CList and uploads that document. The constructor fixes valueType from the properties'
 * types. upload picks INTEGER.VAR when valueType is INTEGER and STATE.VAR for anything else,
 * including null from an empty list. Credentials and the endpoint come from the Connection that
 * AgaveApplication looks up by its current token.
 */
package com.lorrafen.apps.agave.objects;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.net.AuthenticatedClient;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agaveshared.model.Property;
import com.lorrafen.lib.rest.Connection;
import com.lorrafen.lib.callback.MessageListener;
import com.lorrafen.lib.list.HandleList;

public class IsyVariableList {

    private HandleList<Property> nodes;
    Property.ValueType valueType;

    public IsyVariableList(HandleList<Property> properties) {
        this.nodes = properties;

        for (Property property : nodes) {
            AgaveLogger.info("ISYVariableFile", property.getName());
            // Each property's type is used as a ValueType ordinal, and the last property wins.
            // An empty list leaves valueType null.
            valueType = Property.ValueType.values()[property.getType()];
        }
    }

    /**
     * Matches on both id and type. Every match is updated, and no match leaves the
     * list unchanged.
     */
    public void updateVariable(Property property) {
        for (Property itemProperty : nodes) {
            if (itemProperty.getId() == property.getId()
                    && itemProperty.getType() == property.getType()) {
                // Only precision and name are copied; id and type already match.
                itemProperty.setPrecision(property.getPrecision());
                itemProperty.setName(property.getName());
            }
        }
    }

    /**
     * A null name returns null, which StringBuilder writes as the text "null". The & replacement
     * runs first so that entities produced by later replacements are not escaped again.
     */
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<CList type=");
        sb.append("\"VAR_INT\">");

        for (Property property : nodes) {
            AgaveLogger.info("ISYVariableFile", property.getName());
            // Each entry has the form <e id="1" name="Temp"><val id="prec">2</val></e>. Only the
            // name is escaped.
            sb.append("<e id=\"");
            sb.append(property.getId());
            sb.append("\" name=\"");
            sb.append(escapeXml(property.getName()));
            sb.append("\"><val id=\"prec\">");
            sb.append(property.getPrecision());
            sb.append("</val></e>");
        }

        sb.append("</CList>");

        return sb.toString();
    }

    public void upload(MessageListener listener) {
        String token = AgaveApplication.getInstance().token;
        Connection connection = AgaveApplication.getInstance().lookup(token);
        AuthenticatedClient client = new AuthenticatedClient(connection.getUsername(), connection.getPassword());

        // The request body is this list's toString XML, 60 * 1000 is passed as the timeout
        // argument, and the outcome is reported to listener.
        client.postSecure(connection.getEndPoint(), connection.isSecure(), "/file/upload/CONF/" + (valueType == Property.ValueType.INTEGER ? "INTEGER.VAR" : "STATE.VAR"), this.toString(), 60 * 1000, listener);
    }
}
