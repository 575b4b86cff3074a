package com.lorrafen.lib.rest.http;

import com.lorrafen.lib.callback.MessageListener;
import com.lorrafen.lib.event.StreamUtils;
import com.lorrafen.lib.net.ssl.TrustAllSslSocketFactory;
import com.lorrafen.lib.rest.Connection;
import com.lorrafen.lib.rest.net.ssl.TrustAllHostnameVerifier;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends GET requests to the connection's controller with HTTP Basic authentication, over https
 * (any certificate accepted) when the connection is secure. The answer is the body of a 200
 * reply, or null for any other status or a failure.
 */
public class HttpTransport {

    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final Connection connection;

    public HttpTransport(Connection connection) {
        this.connection = connection;
    }

    /**
     * Blocks until the reply has arrived, hands the answer to the listener (when given) and
     * returns it.
     * @param path     absolute path on the controller, e.g. /rest/nodes/<address>
     * @param timeoutMs read timeout in milliseconds
     */
    public String request(String path, int timeoutMs, MessageListener listener) {
        String answer = null;
        HttpURLConnection http = null;
        try {
            URL url = new URL((connection.isSecure() ? "https://" : "http://") + connection.getEndPoint() + path.replace(" ", "%20"));
            http = (HttpURLConnection) url.openConnection();
            if (http instanceof HttpsURLConnection) {
                ((HttpsURLConnection) http).setSSLSocketFactory(new TrustAllSslSocketFactory(null));
                ((HttpsURLConnection) http).setHostnameVerifier(new TrustAllHostnameVerifier());
            }
            http.setConnectTimeout(CONNECT_TIMEOUT_MS);
            http.setReadTimeout(timeoutMs);
            http.setRequestMethod("GET");
            http.setRequestProperty("Authorization", connection.getAuthHeader());
            if (http.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = http.getInputStream();
                answer = StreamUtils.readToString(in);
            }
        } catch (Exception e) {
            answer = null;
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
        if (listener != null) {
            listener.onMessage(answer);
        }
        return answer;
    }
}
