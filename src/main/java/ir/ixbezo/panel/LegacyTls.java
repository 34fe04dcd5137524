/*
 * Builds an SSLSocketFactory that accepts a server chain when either the platform's default trust
 * store or a key store made from the given certificate streams accepts it. socketFactory parses
 * each stream as an X.509 certificate, fails if any is not currently valid, stores them under the
 * aliases isrg-0, isrg-1 and so on, and joins the two trust managers with combine.
 */
package ir.ixbezo.panel;

import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class LegacyTls {
    static SSLSocketFactory socketFactory(
        InputStream... certificates
    ) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty in-memory store to be filled.
        keyStore.load(null, null);
        CertificateFactory certificateFactory =
            CertificateFactory.getInstance("X.509");
        for (int index = 0; index < certificates.length; index++) {
            final X509Certificate certificate = (X509Certificate)
                certificateFactory.generateCertificate(certificates[index]);
            // Throws if a certificate is expired or not yet valid at build time, so no factory is
            // returned at all.
            certificate.checkValidity();
            keyStore.setCertificateEntry(
                "isrg-" + index,
                certificate
            );
        }

        // A null key store makes the factory use the platform's default trust anchors.
        final X509TrustManager system = trustManager(null);
        final X509TrustManager isrg = trustManager(keyStore);
        // With no key managers the context presents no client certificate; null uses the default
        // source of randomness.
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(
            null,
            new TrustManager[] {
                combine(system, isrg)
            },
            null
        );
        return context.getSocketFactory();
    }

    private static X509TrustManager trustManager(
        KeyStore keyStore
    ) throws GeneralSecurityException {
        TrustManagerFactory factory =
            TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
            );
        factory.init(keyStore);
        // Returns the first X509TrustManager the factory yields, and throws if it yields none.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new GeneralSecurityException("No X509 trust manager");
    }

    static X509TrustManager combine(
        X509TrustManager system,
        X509TrustManager isrg
    ) {
        return new X509TrustManager() {
            @Override
            public void checkServerTrusted(
                X509Certificate[] chain,
                String authType
            ) throws CertificateException {
                // An empty chain or auth type is rejected before either manager is asked.
                if (
                    chain == null ||
                    chain.length == 0 ||
                    authType == null ||
                    authType.isEmpty()
                ) {
                    throw new CertificateException(
                        "Missing server certificate chain"
                    );
                }
                // The system check runs first; the second store is asked only after a
                // CertificateException, and its exception, if any, is the one thrown.
                try {
                    system.checkServerTrusted(chain, authType);
                } catch (CertificateException ignored) {
                    isrg.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public void checkClientTrusted(
                X509Certificate[] chain,
                String authType
            ) throws CertificateException {
                // Client chains are checked against the system store only.
                system.checkClientTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                // Issuers of both managers are joined into one array, system issuers first.
                X509Certificate[] systemIssuers =
                    system.getAcceptedIssuers();
                X509Certificate[] isrgIssuers =
                    isrg.getAcceptedIssuers();
                X509Certificate[] issuers = new X509Certificate[
                    systemIssuers.length + isrgIssuers.length
                ];
                System.arraycopy(
                    systemIssuers,
                    0,
                    issuers,
                    0,
                    systemIssuers.length
                );
                System.arraycopy(
                    isrgIssuers,
                    0,
                    issuers,
                    systemIssuers.length,
                    isrgIssuers.length
                );
                return issuers;
            }
        };
    }

    private LegacyTls() {}
}
