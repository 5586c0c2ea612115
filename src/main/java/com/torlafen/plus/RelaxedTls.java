package com.torlafen.plus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Skips certificate and host name checks for the second list's servers named by the panel, and
 * only for them. HttpsURLConnection's default socket factory and host name verifier are wrapped:
 * a listed host gets a socket that trusts any certificate, every other host goes through
 * the platform defaults unchanged.
 */
final class RelaxedTls {
    private static volatile String allowedText = "";
    private static volatile String[] hosts = new String[0];

    /**
     * Wraps the current defaults unless they are these wrappers already. A host that puts back
     * its own default verifier between runs (Robolectric does before each test) gets it wrapped
     * again on the next call.
     */
    static synchronized void install() {
        if (!(HttpsURLConnection.getDefaultSSLSocketFactory() instanceof PerHost)) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] { new TrustAll() }, new SecureRandom());
                HttpsURLConnection.setDefaultSSLSocketFactory(new PerHost(
                        HttpsURLConnection.getDefaultSSLSocketFactory(), context.getSocketFactory()));
            } catch (GeneralSecurityException e) {
                return;
            }
        }
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        if (!(verifier instanceof PerHostVerifier))
            HttpsURLConnection.setDefaultHostnameVerifier(new PerHostVerifier(verifier));
    }

    /** Sets the comma-separated host names whose certificates are not checked; "" lists none. */
    static void allow(String value) {
        String raw = value == null ? "" : value;
        List<String> names = new ArrayList<>();
        for (String name : raw.toLowerCase(Locale.ROOT).split(","))
            if (!name.trim().isEmpty()) names.add(name.trim());
        hosts = names.toArray(new String[0]);
        allowedText = raw;
    }

    /** The text last given to allow, "" at first. */
    static String allowed() {
        return allowedText;
    }

    private static boolean listed(String host) {
        if (host == null) return false;
        String name = host.toLowerCase(Locale.ROOT);
        for (String h : hosts) if (h.equals(name)) return true;
        return false;
    }

    /** Passes a listed host, and asks the default verifier about any other. */
    private static final class PerHostVerifier implements HostnameVerifier {
        private final HostnameVerifier strict;

        PerHostVerifier(HostnameVerifier strict) { this.strict = strict; }

        @Override public boolean verify(String host, SSLSession session) {
            return listed(host) || strict.verify(host, session);
        }
    }

    /** Picks the socket factory by the host a socket is made for. */
    private static final class PerHost extends SSLSocketFactory {
        private final SSLSocketFactory strict, loose;

        PerHost(SSLSocketFactory strict, SSLSocketFactory loose) { this.strict = strict; this.loose = loose; }

        private SSLSocketFactory pick(String host) { return listed(host) ? loose : strict; }

        @Override public String[] getDefaultCipherSuites() { return strict.getDefaultCipherSuites(); }
        @Override public String[] getSupportedCipherSuites() { return strict.getSupportedCipherSuites(); }

        // No unconnected sockets: they don't know their host yet, so the connection falls back to
        // a plain socket layered through the method below, which does.
        @Override public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return pick(host).createSocket(s, host, port, autoClose);
        }
        @Override public Socket createSocket(String host, int port) throws IOException {
            return pick(host).createSocket(host, port);
        }
        @Override public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
            return pick(host).createSocket(host, port, local, localPort);
        }
        @Override public Socket createSocket(InetAddress address, int port) throws IOException {
            return strict.createSocket(address, port);
        }
        @Override public Socket createSocket(InetAddress address, int port, InetAddress local, int localPort) throws IOException {
            return strict.createSocket(address, port, local, localPort);
        }
    }

    /** Accepts any server certificate; used only on sockets for listed hosts. */
    private static final class TrustAll extends X509ExtendedTrustManager {
        @Override public void checkClientTrusted(X509Certificate[] chain, String type) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String type) { }
        @Override public void checkClientTrusted(X509Certificate[] chain, String type, Socket socket) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String type, Socket socket) { }
        @Override public void checkClientTrusted(X509Certificate[] chain, String type, SSLEngine engine) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String type, SSLEngine engine) { }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }
}
