/*
 * Sends one file as a single POST to an HTTP or HTTPS endpoint. The body is a two-part
 * multipart/related message: a JSON part with the file name and an optional parent id, then the
 * raw file bytes under the given MIME type. upload builds the URL, configures the connection,
 * streams the body and reads the response text only for status 200 or 400; any other status, or an
 * exception before reading, yields null. The url, connection and reader fields are overwritten by
 * every call, so one instance should not run two uploads at the same time.
 */
package com.lorrafen.apps.agave.net;

import com.lorrafen.apps.agave.AgaveApplication;
import com.lorrafen.apps.agave.utils.AgaveLogger;
import com.lorrafen.lib.rest.net.ssl.TrustAllHostnameVerifier;
import com.lorrafen.lib.net.ssl.TrustAllSslSocketFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

class MultipartUploader {

    private final String tag = "Upload";
    /**
     * Set only when the status is 200 or 400, to a reader over the response stream or the error
     * stream of the latest upload.
     */
    private BufferedReader reader = null;
    private URL url;
    private HttpURLConnection connection;
    /**
     * Copied from the constructor; when true, secure uploads reuse the socket factory stored on
     * the application instance, creating it on first use.
     */
    private boolean defaultSsl = false;

    public MultipartUploader(boolean useUpdatedSsl) {
        defaultSsl = useUpdatedSsl;
    }

    /**
     * Returns the response lines joined with no separators, or null for any status other than 200
     * and 400. timeout is the read timeout in milliseconds, while the connect timeout is fixed at
     * 5000 ms. credential is sent unchanged as the Authorization header value.
     */
    public StringBuilder upload(String credential, String endPoint, boolean secure, String api, String path, String filename, String parent, String mimeType, int timeout ) {

        StringBuilder sb = null;

        // Collapses doubled slashes, e.g. "/upload//files" becomes "/upload/files". A run of
        // three, "///", becomes "//", because replace scans left to right without overlapping
        // matches.
        api = api.replace("//", "/");

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Each part opens with "--" + boundary, and the body closes with "--" + boundary + "--".
        String boundary =  "foo_bar_baz";


        try {
            if (secure) {
                // Only spaces are percent-encoded, e.g. "/my files" becomes "/my%20files"; every
                // other character of api is sent as given.
                url = new URL("https://" + endPoint + api.replace(" ", "%20"));
                connection = (HttpURLConnection) url.openConnection();
                ((HttpsURLConnection) connection).setHostnameVerifier(new TrustAllHostnameVerifier());
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(timeout);

                // The shared factory is built once with the application's SSL session cache and
                // kept for later calls, whereas the else branch builds a new factory without a
                // session cache for each upload.
                if (defaultSsl) {
                    if (AgaveApplication.getInstance().sslSocketFactory == null) {
                        AgaveApplication.getInstance().sslSocketFactory = new TrustAllSslSocketFactory(AgaveApplication.getInstance().sslSessionCache);
                    }
                    ((HttpsURLConnection)connection).setSSLSocketFactory(AgaveApplication.getInstance().sslSocketFactory);
                } else {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(new TrustAllSslSocketFactory(null));
                }


            } else {
                url = new URL("http://" + endPoint + api.replace(" ", "%20"));
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(timeout);
            }
            AgaveLogger.debug(tag, url.toString());

            connection.setDoInput(true);
            // Output must be enabled before getOutputStream is called below, and input before the
            // response is read.
            connection.setDoOutput(true);
            connection.setUseCaches(false);

            connection.setRequestMethod("POST");

            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/related; boundary=" + boundary);

            connection.setRequestProperty("Authorization", credential );

            // Opening the output stream starts the request, so every header must be set above this
            // line.
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            JSONObject jsonMetaData = new JSONObject();
            jsonMetaData.put("name", filename);
            // With a null parent the parents key is left out; otherwise it holds a one-element
            // array, e.g. parent "p1" gives "parents":["p1"].
            if (parent != null) {
                JSONArray parentsArray = new JSONArray();
                parentsArray.put(parent);
                jsonMetaData.put("parents", parentsArray);
            }

            // First part: JSON metadata, with its header separated from the content by a blank
            // line.
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Type: application/json; charset=UTF-8" + lineEnd);
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(jsonMetaData.toString() + lineEnd);

            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            outputStream.writeBytes("Content-Type: " + mimeType + lineEnd);

            // This blank line ends the second part's headers; the file bytes follow it directly.
            outputStream.writeBytes(lineEnd);

            FileInputStream fileInputStream = new FileInputStream(new File(path));

            int bufferSize = 1*1024*1024;
            // The buffer is sized to what available() reports, capped at 1 MiB (1048576 bytes). A
            // 300-byte file gets a 300-byte buffer, and an empty file gets a zero-length buffer,
            // so the first read returns 0 and the loop is skipped.
            bufferSize = Math.min(fileInputStream.available(), bufferSize);
            byte[] buff = new byte[bufferSize];

            int bytesRead = fileInputStream.read(buff, 0, bufferSize);
            // Each pass asks available() again, capped at 1 MiB. A zero-length read returns 0, so
            // the loop stops once available() reports 0 or read returns -1.
            while (bytesRead > 0) {
                outputStream.write(buff, 0, bytesRead);
                bufferSize = Math.min(fileInputStream.available(), 1*1024*1024);
                bytesRead = fileInputStream.read(buff, 0, bufferSize);
            }
            outputStream.writeBytes(lineEnd);
            // Closing delimiter: "--foo_bar_baz--" followed by CRLF.
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens);
            outputStream.writeBytes(lineEnd);


            outputStream.flush();
            outputStream.close();

            // Blocks until the server's status line has arrived.
            int responseCode = connection.getResponseCode();
            // For 400 the body is read from the error stream, because
            // HttpURLConnection.getInputStream throws for error statuses.
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_BAD_REQUEST)
            {

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                } else {
                    reader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                }

                sb = new StringBuilder();
                String line;
                try {
                    while ((line = reader.readLine()) != null) {
                        // Line breaks are dropped, so a multi-line response comes back as one
                        // line.
                        sb.append(line);
                    }
                } catch (Exception e) {
                    // Return whatever was read so far, without disconnecting
                    AgaveLogger.debug(tag, e.getClass().getCanonicalName());
                    e.printStackTrace();
                    return sb;
                }
            }
            // Reached for every status once the response code was read; an exception thrown
            // earlier jumps straight to the catch.
            connection.disconnect();

        } catch (Exception e) {
            AgaveLogger.debug(tag, e.getClass().getCanonicalName());
            e.printStackTrace();
        }
        return sb;
    }
}
