/*
 * Sends SOAP actions over a raw socket to the first usable connection in the configured order,
 * running each action as its own AsyncTask. A public method builds the XML body, creates a
 * SoapTask and executes it. The task writes a hand-built HTTP POST to /services, reads the
 * response headers byte by byte up to the blank line, then reads Content-Length bytes and passes
 * them as text to the callback. Failures before or while sending move on to the next host, and
 * "fail" reaches the callback when none is left. The host queue, auth header and stream fields
 * belong to the client and are shared by all its tasks.
 */
package com.lorrafen.apps.agave.net;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.apps.agave.utils.FileTools;
import com.lorrafen.lib.event.StreamUtils;
import com.lorrafen.lib.net.ConnectionSockets;
import com.lorrafen.lib.rest.Connection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

public class SoapClient {
    private String authHeader;
    private OutputStreamWriter output;
    private InputStream input;
    private final Context context;
    /**
     * Built once and drained by every task of this client. Each task removes at least one host,
     * even when it succeeds, so a later call starts from the next host; once the queue is empty,
     * further calls do nothing and report nothing.
     */
    private final Queue<String> hosts;
    private final Boolean enabled = false;

    private final ResponseCallback callback;

    public SoapClient(Context context, ResponseCallback cb) {
        input = null;
        output = null;
        this.context = context;
        hosts = new LinkedList<String>(Arrays.asList(FileTools.getConnectionOrder(context)));
        callback = cb;
    }

    // Escapes a value for use as XML text
    private static String escape(String value) {
        // htmlEncode turns characters such as <, > and & into entities so the name cannot change
        // the XML structure.
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    public void addNode(String id, String name) {
        // Example: addNode("1A", "Hall & Porch") yields "<id>1A</id><name>Hall &amp;
        // Porch</name><flag>1</flag>".
        String params = "<id>" + id + "</id><name>" + escape(name) + "</name><flag>1</flag>";
        SoapTask task = new SoapTask("AddNode", params);
        task.setCallback(callback);
        task.execute();
    }

    public void discoverNodes() {
        // An empty body leaves the packet as just the bare action element with its namespace.
        String params = "";
        SoapTask task = new SoapTask("DiscoverNodes", params);
        task.setCallback(callback);
        task.execute();
    }

    public void cancelNodesDiscovery() {
        String params = "";
        SoapTask task = new SoapTask("CancelNodesDiscovery", params);
        task.setCallback(callback);
        task.execute();
    }

    public void addGroup(String id, String name) {
        String params = "<id>" + id + "</id><name>" + escape(name) + "</name>";
        SoapTask task = new SoapTask("AddGroup", params);
        task.setCallback(callback);
        task.execute();
    }

    public void addFolder(String id, String name) {
        String params = "<id>" + id + "</id><name>" + escape(name) + "</name>";
        SoapTask task = new SoapTask("AddFolder", params);
        task.setCallback(callback);
        task.execute();
    }

    public void removeFolder(String id) {
        String params = "<id>" + id + "</id>";
        SoapTask task = new SoapTask("RemoveFolder", params);
        task.setCallback(callback);
        task.execute();
    }

    public void setParent(String node, String nodeType, String parent, String parentType) {
        String params = "<node>" + node + "</node>" +
                "<nodeType>" + nodeType + "</nodeType>"+
                "<parent>" + parent + "</parent>"+
                "<parentType>" + parentType + "</parentType>";
        SoapTask task = new SoapTask("SetParent", params);
        task.setCallback(callback);
        task.execute();
    }

    public void setNodeType(String node, String nodeType) {
        String params = "<node>" + node + "</node>" +
                "<nodeType>" + nodeType + "</nodeType>";
        SoapTask task = new SoapTask("SetParent", params);
        task.setCallback(callback);
        task.execute();
    }



    /**
     * Scans header lines for a case-insensitive "Content-Length:" prefix and parses the rest,
     * keeping the last match. With no such header it returns 0, and a non-numeric value throws
     * NumberFormatException. Example: "Content-Length: 42" gives 42.
     */
    private int parseContentLength(String headers) {
        // Splitting on either '\r' or '\n' skips empty tokens, so the blank line ending the
        // headers produces nothing.
        StringTokenizer st = new StringTokenizer(headers, "\r\n");
        int contentLength = 0;
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            // 15 is the length of "CONTENT-LENGTH:"; checking the length first keeps substring
            // from failing on shorter lines.
            if (line.length() >= 15 && line.substring(0, 15).equalsIgnoreCase("CONTENT-LENGTH:")) {
                contentLength = Integer.parseInt(line.substring(15).trim());
            }
        }
        return contentLength;
    }

    /**
     * Each task runs the whole exchange, including failover to further hosts, on one background
     * thread and returns nothing. The callback is therefore invoked on that thread, not on the
     * main thread.
     */
    class SoapTask extends AsyncTask<Void, Void, Void> {
        final String body;
        final String action;
        /**
         * Set by the outer methods before execute; null means responses and failures are silently
         * dropped.
         */
        ResponseCallback callback = null;

        SoapTask(String action, String body) {
            this.body = body;
            this.action = action;
        }

        protected Void runRequest(Void... params) {
            start();
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            return runRequest(params);
        }

        public void setCallback(ResponseCallback cb) {
            callback = cb;
        }

        public void start() {
            sendNextRequest();
        }

        /**
         * Tries the next host if any remain, otherwise reports "fail"; used after connect or write
         * errors and for inactive hosts.
         */
        private void failOver() {
            if (hosts.size() > 0) {
                sendNextRequest();
            } else if (callback != null) {
                callback.onResponse("fail");
            }
        }

        private void closeQuietly(Socket socket) {
            if (socket == null) return;
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Each call removes one host; recursion through failOver continues until a host takes the
         * request or the queue empties.
         */
        private void sendNextRequest() {
            if (hosts.size() <= 0) return;
            final String host = hosts.remove();
            try {
                if (NetConfig.isConnectionTypeActive(host, context)) {
                    final Connection conn = AgaveApplication.getInstance().lookup(host);
                    // Rebuilt for each host from that connection's own credentials, in the same
                    // Base64 "user:password" form AuthenticatedClient uses.
                    authHeader = "Basic " + Base64.encodeToString((conn.getUsername() + ":" + conn.getPassword()).getBytes(), Base64.NO_WRAP);
                    Socket socket = null;

                    try {
                        if (conn.isSecure()) {
                            SSLSocket sock = ConnectionSockets.createSslSocket(conn);
                            socket = sock;
                            output = new OutputStreamWriter(sock.getOutputStream());
                            input = sock.getInputStream();
                        } else {
                            Socket sock = ConnectionSockets.createSocket(conn);
                            socket = sock;
                            output = new OutputStreamWriter(sock.getOutputStream());
                            input = sock.getInputStream();

                        }
                        // Example: action "AddFolder" with body "<id>7</id><name>X</name>" gives
                        // "<s:Envelope><s:Body><u:AddFolder
                        // xmlns:u='…'><id>7</id><name>X</name></u:AddFolder></s:Body></s:Envelope>".
                        String packet = "<s:Envelope><s:Body><u:" + action;
                        packet += " xmlns:u='urn:udi-com:service:X_Insteon_Lighting_Service:1'>";
                        packet += body;
                        packet += "</u:" + action + "></s:Body></s:Envelope>";
                        StringBuilder data = new StringBuilder();
                        data.append("POST /services HTTP/1.1\n");
                        data.append("Content-Type: text/xml; charset=utf-8\n");
                        data.append("Authorization: " + authHeader + "\n");
                        // Counts the UTF-8 bytes of the envelope only, so a multibyte name is
                        // measured in bytes rather than chars; the trailing \r\n after the packet
                        // is not counted.
                        data.append("Content-Length: " + packet.getBytes("UTF-8").length + "\n");
                        data.append("SOAPAction: urn:udi-com:device:X_Insteon_Lighting_Service:1#" + action + "\r\n");
                        data.append("\r\n");
                        data.append(packet);
                        data.append("\r\n");

                        output.write(data.toString());
                        // The logged copy has the credentials masked.
                        AgaveLogger.debug("SOAPRequest", data.toString().replace(authHeader, "Basic ****"));
                        output.flush();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        closeQuietly(socket);
                        failOver();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        closeQuietly(socket);
                        failOver();
                        return;
                    }
                    StringBuffer headers = new StringBuffer();
                    try {
                        int b;
                        /* read header */
                        while ((b = input.read()) != -1) {
                            headers.append((char) b);
                            /* look for full headers */
                            if (b == '\n') {
                                int headerSize = headers.length();
                                // Headers end at the first "\r\n\r\n"; this is checked on each
                                // '\n' by looking at the three characters before it.
                                if (headerSize >= 4 && headers.charAt(headerSize - 2) == '\r' &&
                                        headers.charAt(headerSize - 3) == '\n' && headers.charAt(headerSize - 4) == '\r') {

                                    /* parse message packet size from headers */
                                    int packet_size = parseContentLength(headers.toString());
                                    // Only a negative Content-Length stops here, without any
                                    // callback. A missing header gives 0, which yields an empty
                                    // message.
                                    if (packet_size < 0) {
                                        break;
                                    }

                                    /* read message packet */
                                    byte[] packet = new byte[packet_size];
                                    int count = 0;
                                    // Loops because read may return fewer bytes than requested; it
                                    // stops once packet_size bytes have arrived or the stream
                                    // ends.
                                    while ((b = input.read(packet, count, packet.length - count)) != -1) {
                                        count += b;
                                        if (count >= packet_size) {
                                            break;
                                        }
                                    }

                                    if(callback != null) {
                                        String msg = StreamUtils.readToString(new ByteArrayInputStream(packet));
                                        callback.onResponse(msg);
                                    }
                                    // Only the first response on the socket is read; the socket is
                                    // closed below.
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onResponse("fail");
                        }
                    }
                    headers.setLength(0);
                    closeQuietly(socket);
                } else {
                    failOver();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                AgaveLogger.debug("SOAPRequest", host + " request failed");
                if (hosts.size() > 0) {
                    sendNextRequest();
                } else {
                    if(callback != null) {
                        callback.onResponse("fail");
                    }

                }

            }
        }
    }
    /**
     * Receives the response body text, or "fail" when no host could be used or reading the
     * response failed.
     */
    public interface ResponseCallback {
        void onResponse(String res);
    }
}
