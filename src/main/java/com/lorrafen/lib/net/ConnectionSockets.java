/*
 * Opens a socket connected to a controller's end point within a five-second connect limit, either
 * plain or with TLS over it. Both methods parse the end point through address, and the TLS path
 * connects the plain socket first, then layers TLS over it and completes the handshake before
 * returning.
 */
package com.lorrafen.lib.net;

import com.lorrafen.lib.net.ssl.TrustAllSslSocketFactory;
import com.lorrafen.lib.rest.Connection;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;

/**
 * Opens raw sockets to a connection's end point (host:port; without a port 80, or 443 for SSL),
 * for the SOAP requests and the event subscription.
 */
public final class ConnectionSockets {

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private ConnectionSockets() {
    }

    public static Socket createSocket(Connection connection) throws IOException {
        Socket socket = new Socket();
        socket.connect(address(connection.getEndPoint(), 80), CONNECT_TIMEOUT_MS);
        return socket;
    }

    public static SSLSocket createSslSocket(Connection connection) throws IOException {
        InetSocketAddress address = address(connection.getEndPoint(), 443);
        Socket plain = new Socket();
        plain.connect(address, CONNECT_TIMEOUT_MS);
        try {
            // autoClose is true, so closing the TLS socket also closes the plain one beneath it.
            SSLSocket socket = (SSLSocket) new TrustAllSslSocketFactory(null)
                    .createSocket(plain, address.getHostString(), address.getPort(), true);
            socket.startHandshake();
            return socket;
        } catch (GeneralSecurityException e) {
            plain.close();
            throw new IOException(e);
        }
    }

    private static InetSocketAddress address(String endPoint, int defaultPort) {
        int colon = endPoint.lastIndexOf(':');
        if (colon < 0) {
            return new InetSocketAddress(endPoint, defaultPort);
        }
        return new InetSocketAddress(endPoint.substring(0, colon), Integer.parseInt(endPoint.substring(colon + 1).trim()));
    }
}
