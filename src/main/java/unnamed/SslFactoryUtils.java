/*
 * Builds TLS socket factories whose trust decisions go through SearchX509TrustManager. No key
 * managers are given, so the client presents no certificate of its own.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * TLS socket factories that trust through SearchX509TrustManager.
 */
public final class SslFactoryUtils {
    private SslFactoryUtils() {
    }

    public static SSLSocketFactory createSocketFactory(Context context, SecureRandom random)
            throws GeneralSecurityException, IOException, IllegalAccessException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // A null key manager array means no client certificate is sent. A null random makes the
        // context use its default source.
        sslContext.init(null, new TrustManager[] {new SearchX509TrustManager(context)}, random);
        return sslContext.getSocketFactory();
    }
}
