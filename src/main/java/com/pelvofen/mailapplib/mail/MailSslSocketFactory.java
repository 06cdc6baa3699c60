/*
 * An SSL socket factory whose sockets accept any server certificate chain. It builds a TLS
 * SSLContext with a trust manager that never rejects, then passes every cipher-suite and socket
 * call straight to that context's factory. So certificate trust is the only thing that differs
 * from a plain TLS factory. Each getDefault call returns a new instance, and any setup failure
 * surfaces as an IllegalStateException.
 */
package com.pelvofen.mailapplib.mail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The socket factory that MailHelper names for IMAP over SSL when an account accepts all
 * certificates: it trusts every certificate the server shows. JavaMail calls getDefault().
 */
public class MailSslSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory factory;

    public MailSslSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // The accept-all trust manager takes the place of the platform's certificate checks
            // for every socket this context makes.
            context.init(null, new TrustManager[]{new AcceptAllTrustManager()}, new SecureRandom());
            factory = context.getSocketFactory();
        } catch (Exception e) {
            // Setup errors are wrapped as unchecked, so neither the constructor nor getDefault
            // declares a checked exception.
            throw new IllegalStateException(e);
        }
    }

    public static SocketFactory getDefault() {
        return new MailSslSocketFactory();
    }

    /**
     * Both check methods return without throwing, which is how an X509TrustManager signals that it
     * accepts a chain.
     */
    private static class AcceptAllTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array, meaning no issuer is named as accepted.
            return new X509Certificate[0];
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over a socket that is already connected, and closes the underlying socket with it
     * when autoClose is true.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(socket, host, port, autoClose);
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
