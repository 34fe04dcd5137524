/*
 * Creates throwaway PKCS12 key stores by running the JDK's keytool into a temporary directory,
 * then builds TLS contexts and a looping loopback TLS server from them. keyStore writes a store
 * whose "server" entry certificate reads back. context turns one store into key material and
 * another into trust, and server builds on context with no trust store. All three share one
 * password, which must match the -storepass given to keytool.
 */
package ir.ixbezo.panel;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/** Self-signed certificates for 127.0.0.1, made by the JDK's keytool, and TLS servers on them. */
final class Certs {
    /**
     * Must equal the -storepass argument passed to keytool, because the same chars unlock both the
     * PKCS12 file and its key entry.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    private Certs() {}

    static KeyStore keyStore(String... extra) throws Exception {
        Path file = Files.createTempDirectory("certs").resolve("server.p12");
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", "changeit"));
        // With no arguments the certificate gets a two-day validity. Any given arguments replace
        // that default entirely, so a caller setting -startdate must also set -validity.
        command.addAll(Arrays.asList(extra.length > 0 ? extra : new String[] {"-validity", "2"}));
        // A non-zero keytool exit stops here, before trying to load a file that may not exist.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file.toFile())) {
            store.load(in, PASSWORD);
        }
        return store;
    }

    static X509Certificate certificate(KeyStore store) throws Exception {
        return (X509Certificate) store.getCertificate("server");
    }

    /** A context whose key is the store's, and which trusts the store's certificate (null: no key). */
    static SSLContext context(KeyStore key, KeyStore trusted) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // With a null key the factory is left uninitialised and its managers are never read,
        // because null is passed to init below, giving a context with no own key.
        if (key != null) keys.init(key, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null store makes the factory fall back to the JVM's default trust store.
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(key != null ? keys.getKeyManagers() : null, trust.getTrustManagers(), null);
        return context;
    }

    /** A TLS server on 127.0.0.1 that completes one handshake after another; returns its port. */
    static int server(KeyStore key) throws Exception {
        SSLServerSocket server = (SSLServerSocket) context(key, null).getServerSocketFactory()
                .createServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.startHandshake();
                    socket.getOutputStream().write(1);
                } catch (Exception ignored) {
                    // A failed handshake from a client that refuses the certificate lands here
                    // too. Only a closed server socket ends the loop; otherwise the next accept
                    // follows.
                    if (server.isClosed()) return;
                }
            }
        });
        // Daemon, so the JVM can exit while the server still waits in accept.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }
}
