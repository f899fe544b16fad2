/*
 * SSL socket factory that delegates socket creation to a TLSv1.2 SSLContext, then limits each new
 * socket's enabled protocols to TLSv1, TLSv1.1 and TLSv1.2. Cipher suite queries pass straight to
 * the delegate unchanged.
 */
package app.download;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {
    private static final String TAG = TlsSocketFactory.class.getSimpleName();
    /**
     * The protocol list applied to every socket any overload creates.
     */
    private final String[] protocols = new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" };
    private SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        // Passing null key and trust managers to init makes the context use the platform defaults;
        // the supported protocols are only logged.
        SSLContext c = SSLContext.getInstance("TLSv1.2");

        c.init(null, null, new SecureRandom());

        SSLParameters params = c.getSupportedSSLParameters();
        for (String p: params.getProtocols())
            Log.d(TAG, "Context supported protocol: " + p);

        delegate = c.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Wraps an already connected socket, such as one opened through a proxy; autoClose decides
     * whether closing the SSL socket also closes it. Enabled protocols are logged before and after
     * the change so the override can be checked.
     */
    @Override
    public SSLSocket createSocket(Socket from, String host, int port, boolean autoClose) throws IOException {
        SSLSocket ssl = (SSLSocket) delegate.createSocket(from, host, port, autoClose);
        String[] enabledProtocols = ssl.getEnabledProtocols();
        for (String p: enabledProtocols)
            Log.d(TAG, "enabled protocol: " + p);
        // setEnabledProtocols rejects any name the socket does not support with
        // IllegalArgumentException, so all three protocols must be available on the device.
        ssl.setEnabledProtocols(protocols);

        enabledProtocols = ssl.getEnabledProtocols();
        for (String p: enabledProtocols)
            Log.d(TAG, "enabled protocol: " + p);

        return ssl;
    }

    /**
     * The remaining overloads apply the same protocol list without logging.
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException {
        SSLSocket ssl = (SSLSocket) delegate.createSocket(host, port);
        ssl.setEnabledProtocols(protocols);

        return ssl;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
        throws IOException {
        SSLSocket ssl = (SSLSocket) delegate.createSocket(host, port, localHost, localPort);
        ssl.setEnabledProtocols(protocols);

        return ssl;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket ssl = (SSLSocket) delegate.createSocket(host, port);
        ssl.setEnabledProtocols(protocols);

        return ssl;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
        throws IOException {
        SSLSocket ssl = (SSLSocket) delegate.createSocket(address, port, localAddress, localPort);
        ssl.setEnabledProtocols(protocols);

        return ssl;
    }
}
