/*
 * Performs one blocking HTTP or HTTPS request with Basic auth and JSON headers, and returns the
 * response body as a StringBuilder. Only status 200 (read from the input stream) and 400 (read
 * from the error stream) produce a body; any other status or any exception produces null. The URL,
 * connection and reader live in fields, and the tasks create a new instance for every request.
 */
package com.lorrafen.apps.agave.net;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.lib.rest.net.ssl.TrustAllHostnameVerifier;
import com.lorrafen.lib.net.ssl.TrustAllSslSocketFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class HttpRequest {

    private URL url;
    private HttpURLConnection connection;
    private final String logTag = "Request";
    private BufferedReader reader = null;
    private boolean useAppSsl = false;
    /**
     * Verb used when send gets post=true; GET is used otherwise.
     */
    private String bodyMethod = "POST";

    public HttpRequest(boolean ssl) {
        useAppSsl = ssl;
    }

    /** A request with a body sent with another method than POST, such as PUT. */
    public HttpRequest(boolean ssl, String bodyMethod) {
        this(ssl);
        this.bodyMethod = bodyMethod;
    }

    /**
     * mTimeoutMilliseconds sets only the read timeout; the connect timeout is fixed at 5000 ms.
     * post is unboxed, so it must not be null.
     */
    public StringBuilder send(String authHeader, String host, boolean https, String resource, int mTimeoutMilliseconds, Boolean post, String payload) {
        StringBuilder sb = null;
        // Collapses doubled slashes, e.g. "/rest//nodes" becomes "/rest/nodes"; "///" becomes "//"
        // because replace does not rescan what it produced.
        resource = resource.replace("//", "/");
        InputStream is = null;
        try {
            if (https) {
                // Only spaces are percent-encoded; other characters in resource are used as given.
                // host already carries any port, e.g. "name:8443" followed by "/rest/nodes".
                url = new URL("https://" + host + resource.replace(" ", "%20"));
                connection = (HttpURLConnection) url.openConnection();
                ((HttpsURLConnection) connection).setHostnameVerifier(new TrustAllHostnameVerifier());
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(mTimeoutMilliseconds);
                // With useAppSsl the factory is created lazily once and kept on the application
                // instance, so later requests share it and its session cache. Otherwise each
                // request builds its own factory with no cache.
                if (useAppSsl) {
                    if (AgaveApplication.getInstance().sslSocketFactory == null) {
                        AgaveApplication.getInstance().sslSocketFactory = new TrustAllSslSocketFactory(AgaveApplication.getInstance().sslSessionCache);
                    }
                    ((HttpsURLConnection) connection).setSSLSocketFactory(AgaveApplication.getInstance().sslSocketFactory);
                } else {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(new TrustAllSslSocketFactory(null));
                }

            } else {
                url = new URL("http://" + host + resource.replace(" ", "%20"));
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(mTimeoutMilliseconds);
            }
            AgaveLogger.debug(logTag, url.toString());
            // setDoOutput must precede getOutputStream below; the verb is POST unless the
            // two-argument constructor set another one.
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestMethod(bodyMethod);
            } else {
                connection.setRequestMethod("GET");
            }
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            connection.setRequestProperty("Authorization", authHeader);

            // The writer uses the platform default charset and is flushed but not closed before
            // the response code is read.
            if (post) {
                OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                out.write(payload);
                out.flush();
            }

            ///////Get the Response///////
            int m = connection.getResponseCode();
            // A 400 still returns its body, so callers receive the error text rather than null;
            // any other status leaves sb null.
            if (m == 200 || m == 400) {
                if (m == 200) {
                    is = connection.getInputStream();
                } else {
                    is = connection.getErrorStream();
                }
                reader = new BufferedReader(new InputStreamReader(is));
                String line;
                sb = new StringBuilder();
                // Lines are appended without their line breaks, so a multi-line body comes back as
                // a single line.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                //no response, send "success" back response
                if(sb.toString().equals("")) {
                    sb.append("200");
                }
                is.close();
            }
            connection.disconnect();

        } catch (Exception e) {
            // Any failure, such as a timeout or unknown host, is logged only by exception class
            // name and reported as null.
            AgaveLogger.debug(logTag, e.getClass().getCanonicalName());
            sb = null;
        }


        return sb;
    }
}
