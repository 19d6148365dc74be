/*
 * Starts one stub SSO server per JVM and fills it with one tenant, an administrator, a user in a
 * group, an OAuth client and a solution registered with a certificate made from solutionKeys. It
 * then builds an endpoint from the server's host, port and TLS certificate, and writes the
 * solution's key and certificate to a temporary key store file. get() creates all of this on its
 * first call, and every later caller shares the same server and keys. trustServerByDefault changes
 * JVM-wide TLS defaults, so it affects every later default HTTPS connection in the same JVM.
 */
package com.vmware.vcac.test;

import com.vmware.vcac.authentication.sts.SsoEndpoint;
import com.vmware.vcac.platform.security.CertificateHandle;
import com.vmware.vcac.stub.sso.StubCertificates;
import com.vmware.vcac.stub.sso.SsoStubServer;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The stand-in SSO server of the tests, started once a JVM, with one tenant, an administrator,
 * a user, an OAuth client and a registered solution whose key is in a key store file.
 */
public final class SsoFixture {

    public static final String TENANT = "vsphere.local";
    public static final String ADMIN = "admin@vsphere.local";
    public static final String ADMIN_PASSWORD = "Admin!23";
    public static final String USER = "user@vsphere.local";
    public static final String USER_PASSWORD = "User!23";
    public static final String USER_GROUP = "users@vsphere.local";
    public static final String SOLUTION = "test-solution";
    public static final String CLIENT_ID = "test-client";
    public static final String CLIENT_SECRET = "test-secret";

    private static SsoFixture instance;

    public final SsoStubServer server;
    public final SsoEndpoint endpoint;
    /**
     * Field initializers run before the constructor body, in the order they are written, so the
     * certificate and keys exist by the time the constructor registers them with the server and
     * writes them to the key store.
     */
    public final KeyPair solutionKeys = StubCertificates.newKeyPair();
    public final X509Certificate solutionCertificate = StubCertificates.selfSigned(solutionKeys, SOLUTION);
    public final CertificateHandle solutionHandle;

    private SsoFixture() {
        server = new SsoStubServer().start();
        server.addTenant(TENANT);
        server.addUser(TENANT, ADMIN, ADMIN_PASSWORD, true);
        server.addUser(TENANT, USER, USER_PASSWORD, false, USER_GROUP);
        server.addOAuthClient(TENANT, CLIENT_ID, CLIENT_SECRET);
        server.addSolution(TENANT, SOLUTION, solutionCertificate);
        endpoint = new SsoEndpoint(server.host(), server.port(), server.tlsCertificate(), false);
        solutionHandle = keyStore(SOLUTION, solutionKeys, solutionCertificate);
    }

    /**
     * The lock makes the null check and the construction one step, so two threads calling get()
     * for the first time cannot start two servers. The instance is never reset, so the server
     * lasts until the JVM exits.
     */
    public static synchronized SsoFixture get() {
        if (instance == null) {
            instance = new SsoFixture();
        }
        return instance;
    }

    /** A handle on a new key store file holding {@code keys} and {@code certificate} under {@code alias}. */
    public static CertificateHandle keyStore(String alias, KeyPair keys, X509Certificate certificate) {
        try {
            // File.createTempFile rejects a prefix shorter than three characters with an
            // IllegalArgumentException, which the catch below does not handle, so an alias such as
            // "ab" fails here.
            File file = File.createTempFile(alias, ".p12");
            file.deleteOnExit();
            StubCertificates.writeKeyStore(file.toPath(), alias, "changeit".toCharArray(), keys, certificate);
            // The store password and the key password are both "changeit", matching the password
            // the file was written with on the line above.
            return new CertificateHandle(file.getPath(), "changeit", alias, "changeit");
        } catch (IOException e) {
            // Wrapping the checked exception lets the constructor call this method without
            // declaring IOException.
            throw new IllegalStateException(e);
        }
    }

    /** Sets the JVM's default TLS trust (SSLContext and HttpsURLConnection) to the server's TLS certificate alone. */
    public static void trustServerByDefault() {
        try {
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            // A key store must be loaded before entries can be added; loading from null creates an
            // empty store.
            trusted.load(null, null);
            // Calling get() starts the fixture if no test has started it yet.
            trusted.setCertificateEntry("sso", get().server.tlsCertificate());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Null key managers send no client certificate, and a null SecureRandom uses the
            // default source.
            ssl.init(null, trust.getTrustManagers(), null);
            SSLContext.setDefault(ssl);
            // HttpsURLConnection keeps its own default socket factory apart from SSLContext's
            // default, so it is replaced too.
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
