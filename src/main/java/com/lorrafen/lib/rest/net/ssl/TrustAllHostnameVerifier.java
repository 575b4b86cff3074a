package com.lorrafen.lib.rest.net.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Accepts every host name, so a controller reached by its IP address or another name than the
 * one in its (self-signed) certificate can be used over https.
 */
public class TrustAllHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
