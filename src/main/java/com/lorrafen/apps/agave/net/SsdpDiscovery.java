/*
 * Sends one SSDP M-SEARCH request over UDP on a background AsyncTask and reports the address of
 * the first device that answers. discover starts the task. doInBackground sends the request, waits
 * up to two seconds for a single reply and passes the sender's IP address, with its slashes
 * removed, to the listener. A timeout or any other failure is logged, and the listener is not
 * called.
 */
package com.lorrafen.apps.agave.net;

import android.os.AsyncTask;

import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.lib.callback.MessageListener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

@SuppressWarnings("deprecation")
public class SsdpDiscovery {

    // Where the search is sent: the SSDP multicast group unless the system properties
    // agave.ssdp.address / agave.ssdp.port name another (e.g. a stand-in on this machine).
    static final String SSDP_ADDRESS = "239.255.255.250";
    static final int SSDP_PORT = 1900;

    /**
     * Returns at once; the listener runs on the task's background thread, not on the caller's
     * thread.
     */
    public static void discover(MessageListener messageListener) {
        new SsdpTask(messageListener).execute();
    }

    private static String sourceAddress(final DatagramPacket p) {
        return p.getAddress().toString();
    }

    public static class SsdpTask extends AsyncTask<Void, Void, Void> {

        final MessageListener listener;

        public SsdpTask(MessageListener listener) {
            super();
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            byte [] message = new byte[4096];

            // Each header line ends in a bare newline, and ST limits the answers to a single
            // device type.
            String ssdp = "M-SEARCH * HTTP/1.1\nHOST:" + SSDP_ADDRESS + ":" + SSDP_PORT + "\nMAN:\"ssdp.discover\"\nMX:1\nST:urn:udi-com:device:X_Insteon_Lighting_Device:1\n";

            try {
                byte[] sendData = ssdp.getBytes();
                InetAddress group = InetAddress.getByName(System.getProperty("agave.ssdp.address", SSDP_ADDRESS));

                DatagramPacket ssdpRequest = new DatagramPacket(sendData, sendData.length, group, Integer.getInteger("agave.ssdp.port", SSDP_PORT));
                DatagramSocket s = new DatagramSocket();
                // MX:1 lets devices wait up to one second before answering; stop waiting a little after that.
                s.setSoTimeout(2000);
                s.send(ssdpRequest);

                DatagramPacket dp = new DatagramPacket(message, message.length);
                // Waits for one reply only; replies from other devices are ignored, and a timeout
                // throws SocketTimeoutException into the catch below.
                s.receive(dp);
                String msg = sourceAddress(dp);

                if (listener != null && msg.length() > 1) {
                    listener.onMessage(msg.replace("/", ""));
                }

                s.close();

            } catch (Exception e) {
                AgaveLogger.debug("SSDPRequest", "ERROR");
                e.printStackTrace();
            }

            return null;
        }
    }

}
