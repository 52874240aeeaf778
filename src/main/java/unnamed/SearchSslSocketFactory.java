/*
 * Lazily created SSL socket factory shared by the HTTP client, delegating every call to a factory
 * that SslFactoryUtils builds with a strong SecureRandom. If construction fails, getInstance logs
 * the error class and returns null, and the next call tries again. The socket methods forward to
 * the delegate, returning null sockets and empty cipher lists while it is null.
 */
package unnamed;

import android.content.Context;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.SSLSocketFactory;

public final class SearchSslSocketFactory extends SSLSocketFactory {
    private static SSLSocketFactory instance;
    /**
     * Set once in the constructor; the null checks below cover a null result from SslFactoryUtils.
     */
    private SSLSocketFactory delegate;

    private SearchSslSocketFactory(Context context)
            throws GeneralSecurityException, IOException, IllegalAccessException {
        // getInstanceStrong throws NoSuchAlgorithmException, a GeneralSecurityException, when no
        // strong algorithm is available, and getInstance catches it.
        delegate = SslFactoryUtils.createSocketFactory(context, SecureRandom.getInstanceStrong());
    }

    public static synchronized SSLSocketFactory getInstance(Context context) {
        try {
            // instance stays null after a failed construction, so a later call retries instead of
            // caching the failure.
            if (instance == null) {
                instance = new SearchSslSocketFactory(context);
            }
        } catch (GeneralSecurityException e) {
            DSLog.et("SSL Factory", "Failed to new HwSearchSslSocketFactory instance. NoSuchAlgorithmException");
        } catch (IOException e) {
            DSLog.et("SSL Factory", "Failed to new HwSearchSslSocketFactory instance. IOException");
        } catch (IllegalAccessException e) {
            DSLog.et("SSL Factory", "Failed to new HwSearchSslSocketFactory instance. IllegalAccessException");
        }

        // A null return here makes NetClientManager.createHttpClient return a null client.
        return instance;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        if (delegate != null) {
            return delegate.getDefaultCipherSuites();
        } else {
            // An empty array rather than null keeps callers that iterate the suites working.
            return new String[0];
        }
    }

    @Override
    public String[] getSupportedCipherSuites() {
        if (delegate != null) {
            return delegate.getSupportedCipherSuites();
        } else {
            return new String[0];
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        // With no delegate, every createSocket overload returns null instead of throwing.
        return delegate != null ? delegate.createSocket() : null;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        return delegate != null ? delegate.createSocket(socket, host, port, autoClose) : null;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return delegate != null ? delegate.createSocket(host, port) : null;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        return delegate != null ? delegate.createSocket(host, port, localHost, localPort) : null;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate != null ? delegate.createSocket(host, port) : null;
    }

    @Override
    public Socket createSocket(
            InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return delegate != null ? delegate.createSocket(address, port, localAddress, localPort) : null;
    }
}
