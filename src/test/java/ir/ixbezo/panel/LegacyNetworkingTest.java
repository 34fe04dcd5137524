/*
 * Tests that on API 25 MainActivity turns on Capacitor's native HTTP and replaces the process-wide
 * default SSL socket factory, while newer levels leave it untouched. It also tests that
 * LegacyTls's factory accepts a given certificate and refuses unknown ones. Both the SDK level and
 * the default factory are global, so restore puts them back after every test. Certs supplies the
 * key stores and the loopback servers that the handshakes run against.
 */
package ir.ixbezo.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.getcapacitor.CapConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Job 4: on API 25 and below the app trusts the bundled ISRG roots and sends web requests natively. */
@RunWith(RobolectricTestRunner.class)
public class LegacyNetworkingTest {
    /**
     * Captured when the test instance is made, before any test body runs, so restore can put back
     * whatever factory MainActivity may have replaced.
     */
    private final SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
    /**
     * SDK_INT is faked through reflection, so the real value is kept here to reset it.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @After
    public void restore() {
        HttpsURLConnection.setDefaultSSLSocketFactory(platform);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void mainActivityOnApi25TurnsOnNativeHttpWithTheBundledRoots() {
        // N_MR1 is API 25, the level the legacy path is meant for.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        MainActivity activity = Device.mainActivity();
        CapConfig config = activity.getBridge().getConfig();
        assertTrue(config.getPluginConfiguration("CapacitorHttp").getBoolean("enabled", false));
        // Web contents debugging must follow the app's debuggable flag.
        boolean debuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        assertEquals(debuggable, config.isWebContentsDebuggingEnabled());
        assertEquals("https://panel.example", config.getServerUrl());
        // A different default factory shows that the bundled roots were installed process-wide.
        assertNotSame(platform, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    public void mainActivityOnCurrentAndroidKeepsThePlatformTrust() {
        Device.mainActivity();
        assertSame(platform, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    private static InputStream encoded(X509Certificate certificate) throws Exception {
        return new ByteArrayInputStream(certificate.getEncoded());
    }

    /**
     * A full handshake plus reading the server's single byte 1 proves the TLS session completed,
     * not just the TCP connect.
     */
    private static void handshake(SSLSocketFactory factory, int port) throws Exception {
        try (SSLSocket socket = (SSLSocket) factory.createSocket(InetAddress.getLoopbackAddress(), port)) {
            socket.startHandshake();
            assertEquals(1, socket.getInputStream().read());
        }
    }

    @Test
    public void factoryTrustsThePlatformOrTheGivenCertificatesOnly() throws Exception {
        KeyStore given = Certs.keyStore();
        // Two separate keytool runs give two distinct self-signed keys, so the second server's
        // certificate is unknown to the factory.
        KeyStore stranger = Certs.keyStore();
        SSLSocketFactory factory = LegacyTls.socketFactory(encoded(Certs.certificate(given)));
        handshake(factory, Certs.server(given));
        int strangerPort = Certs.server(stranger);
        assertThrows(SSLException.class, () -> handshake(factory, strangerPort));

        // An empty chain is refused before either trust store is asked.
        X509TrustManager none = LegacyTls.combine(null, null);
        assertThrows(CertificateException.class, () -> none.checkServerTrusted(new X509Certificate[0], "EC"));
        assertThrows(CertificateException.class, () -> none.checkServerTrusted(null, "EC"));

        // A start date in the past with one day of validity gives a certificate that has already
        // expired. socketFactory refuses it while loading, before any connection is made.
        KeyStore expired = Certs.keyStore("-startdate", "2020/01/01 00:00:00", "-validity", "1");
        assertThrows(CertificateException.class, () -> LegacyTls.socketFactory(encoded(Certs.certificate(expired))));
    }
}
