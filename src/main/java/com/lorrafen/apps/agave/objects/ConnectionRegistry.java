/*
 * A process-wide map from string keys to Connection objects, reached through a lazily created
 * singleton.
 */
package com.lorrafen.apps.agave.objects;

import com.lorrafen.lib.rest.Connection;

import java.util.HashMap;
import java.util.Map;

public class ConnectionRegistry {

    private static ConnectionRegistry instance;
    private final Map<String, Connection> connections;

    private ConnectionRegistry() {
        connections = new HashMap<String, Connection>();
    }

    public static ConnectionRegistry getInstance() {
        if (ConnectionRegistry.instance == null) {
            instance = new ConnectionRegistry();
        }

        return instance;
    }

    public Connection getConnection(String key) {
        // Returns null for a key that was never put.
        return connections.get(key);
    }

    public void putConnection(String key, Connection connection) {
        // Putting an existing key replaces the earlier connection.
        connections.put(key, connection);
    }
}
