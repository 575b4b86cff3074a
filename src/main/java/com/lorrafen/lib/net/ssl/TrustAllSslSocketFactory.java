/*
 * Builds a TLS socket factory whose trust manager accepts every certificate chain, and forwards
 * each socket and cipher-suite call to the platform factory made from that context. All setup
 * happens once in the constructor: key managers with no key store, a TLS context using the
 * accept-all trust manager, and a session cache installed on that context when one is given.
 */
package com.lorrafen.lib.net.ssl;

import android.net.SSLSessionCache;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory that accepts any server certificate (controllers use self-signed ones).
 * A non-null session cache lets later connections resume their TLS sessions.
 */
public class TrustAllSslSocketFactory extends SSLSocketFactory {

    /**
     * Comes from the configured context; every override delegates to it, so each socket it makes
     * carries these trust settings.
     */
    private final SSLSocketFactory factory;

    public TrustAllSslSocketFactory(SSLSessionCache sessionCache)
            throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        // A trust manager accepts a chain by returning without throwing, which both check methods
        // do; the empty issuer array names no authorities.
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // init must run before getKeyManagers, which otherwise throws IllegalStateException; here
        // it gets no key store and no password.
        keyManagerFactory.init(null, null);
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the context use its default source of randomness.
        context.init(keyManagerFactory.getKeyManagers(), new TrustManager[]{trustAll}, null);
        // A null cache, as ConnectionSockets and HttpTransport pass, skips installation.
        if (sessionCache != null) {
            try {
                SSLSessionCache.install(sessionCache, context);
            } catch (IllegalArgumentException e) {
                // The cache only works with the platform's own TLS provider; without it sessions
                // are simply not resumed.
            }
        }
        // Taken after the cache step, so sockets from this factory use the cache when it was
        // installed.
        factory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
