package com.lorrafen.lib.rest;

import com.lorrafen.lib.callback.ConnectionListener;
import com.lorrafen.lib.event.EventParser;
import com.lorrafen.lib.net.ConnectionSockets;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The live event subscription of a Connection. It subscribes with the SOAP action Subscribe on
 * /services and keeps that socket: the controller answers with the subscription id (SID) and then
 * writes each event on the same socket as a message of its own (header lines, an empty line,
 * Content-Length bytes of one Event document). Each document goes through EventParser and
 * EventDispatcher to the listener. The listener hears onStart when the subscription is up (or when
 * it is set while the subscription is up), onStop when it is lost and onPause when it is closed.
 */
public class Subscription {

    private final Connection connection;
    private volatile ConnectionListener listener;
    private volatile String sid;
    private volatile boolean active;
    private volatile boolean closed;
    private Socket socket;
    private Thread reader;

    Subscription(Connection connection) {
        this.connection = connection;
    }

    public String getSid() {
        return sid;
    }

    public boolean isActive() {
        return active;
    }

    public void setListener(ConnectionListener listener) {
        boolean up;
        synchronized (this) {
            this.listener = listener;
            up = active;
        }
        if (listener != null && up) {
            listener.onStart();
        }
    }

    ConnectionListener getListener() {
        return listener;
    }

    void open() {
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                read();
            }
        }, "subscription " + connection.getEndPoint());
        reader.setDaemon(true);
        reader.start();
    }

    void close() {
        boolean wasActive = active;
        closed = true;
        active = false;
        synchronized (this) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        ConnectionListener l = listener;
        if (wasActive && l != null) {
            l.onPause();
        }
    }

    private void read() {
        try {
            Socket s = connection.isSecure() ? ConnectionSockets.createSslSocket(connection) : ConnectionSockets.createSocket(connection);
            synchronized (this) {
                socket = s;
                if (closed) {
                    s.close();
                    return;
                }
            }
            OutputStream out = s.getOutputStream();
            out.write(Connection.soapRequest(connection, "Subscribe", "").getBytes("UTF-8"));
            out.flush();

            InputStream in = s.getInputStream();
            String headers = readHeaders(in);
            if (headers == null || !headers.startsWith("HTTP/1.1 200")) {
                throw new IOException("subscription refused: " + (headers == null ? "no answer" : headers.split("\r\n")[0]));
            }
            String answer = new String(readBody(in, contentLength(headers)), "UTF-8");
            sid = Connection.element(answer, "SID");
            ConnectionListener l;
            synchronized (this) {
                active = true;
                l = listener;
            }
            if (l != null) {
                l.onStart();
            }

            EventParser parser = new EventParser();
            while (!closed) {
                headers = readHeaders(in);
                if (headers == null) {
                    break;
                }
                byte[] document = readBody(in, contentLength(headers));
                parser.setListener(listener);
                try {
                    parser.parse(new ByteArrayInputStream(document));
                } catch (Exception e) {
                    // One bad document or a failing listener does not end the subscription.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            if (!closed) {
                e.printStackTrace();
            }
        }
        boolean lost = !closed;
        active = false;
        synchronized (this) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        ConnectionListener l = listener;
        if (lost && l != null) {
            l.onStop();
        }
    }

    /** Reads up to and including the empty line after the header lines; null at end of stream. */
    static String readHeaders(InputStream in) throws IOException {
        StringBuilder headers = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            headers.append((char) b);
            int n = headers.length();
            if (n >= 4 && headers.charAt(n - 1) == '\n' && headers.charAt(n - 2) == '\r'
                    && headers.charAt(n - 3) == '\n' && headers.charAt(n - 4) == '\r') {
                // Line breaks left over from the previous message come before the next one.
                while (headers.length() > 0 && (headers.charAt(0) == '\r' || headers.charAt(0) == '\n')) {
                    headers.deleteCharAt(0);
                }
                if (headers.length() == 0) {
                    continue;
                }
                return headers.toString();
            }
        }
        return null;
    }

    static int contentLength(String headers) {
        for (String line : headers.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                return Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        return 0;
    }

    static byte[] readBody(InputStream in, int length) throws IOException {
        byte[] body = new byte[length];
        int count = 0;
        while (count < length) {
            int r = in.read(body, count, length - count);
            if (r == -1) {
                throw new IOException("stream ended inside a message");
            }
            count += r;
        }
        return body;
    }
}
