/*
 * Stand-in for the SSO server (vSphere SSO / vIDM), test scope: an HTTPS server on 127.0.0.1 and a free
 * port, with a TLS certificate for localhost and 127.0.0.1 and an STS signing key pair made at start.
 * Tenants, users, solution users and OAuth clients are set up in code. Paths with repeated slashes are
 * collapsed, as a web server does, and each request goes to the route whose prefix it starts with.
 */
package com.vmware.vcac.stub.sso;

import com.vmware.vcac.platform.security.support.WebssoUrlConstants;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class SsoStubServer implements AutoCloseable {

    /** A user of a tenant: name@domain, password, groups (name@domain) and the administrator flag. */
    public static final class User {
        public final String name;
        public final String domain;
        public final String password;
        public final List<String> groups;
        public final boolean admin;

        User(String name, String domain, String password, boolean admin, List<String> groups) {
            this.name = name;
            this.domain = domain;
            this.password = password;
            this.admin = admin;
            this.groups = groups;
        }
    }

    /** A solution user of a tenant: name, certificate and the roles granted to it. */
    public static final class Solution {
        public final String name;
        public final X509Certificate certificate;
        public final String description;
        public final Set<String> roles = ConcurrentHashMap.newKeySet();

        public Solution(String name, X509Certificate certificate, String description) {
            this.name = name;
            this.certificate = certificate;
            this.description = description;
        }
    }

    /** A tenant with its users, solution users and OAuth clients (id to secret). */
    public static final class Tenant {
        public final String name;
        public final Map<String, User> users = new ConcurrentHashMap<>();
        public final Map<String, Solution> solutions = new ConcurrentHashMap<>();
        public final Map<String, String> oauthClients = new ConcurrentHashMap<>();

        Tenant(String name) {
            this.name = name;
        }
    }

    /** The longest lifetime of the tokens the STS issues; longer requests are capped. */
    public static final long MAX_TOKEN_LIFETIME_SECONDS = 3600;

    private final Map<String, Tenant> tenants = new ConcurrentHashMap<>();
    private final Map<String, HttpHandler> routes = new LinkedHashMap<>();
    private final KeyPair tlsKeys = StubCertificates.newKeyPair();
    private final X509Certificate tlsCertificate = StubCertificates.selfSigned(tlsKeys, "localhost",
            "localhost", "127.0.0.1");
    private final KeyPair signingKeys = StubCertificates.newKeyPair();
    private final X509Certificate signingCertificate = StubCertificates.selfSigned(signingKeys,
            "Stand-in STS signing");
    private HttpsServer server;

    /** Starts the server on 127.0.0.1 and a free port. */
    public SsoStubServer start() {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            char[] password = "changeit".toCharArray();
            store.setKeyEntry("tls", tlsKeys.getPrivate(), password, new Certificate[] { tlsCertificate });
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(store, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(keyManagers.getKeyManagers(), null, null);

            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool());
            server.createContext("/", this::dispatch);
            route(WebssoUrlConstants.URI_SSO_ADMIN, new SsoAdminRoute(this));
            route(OAuthRoute.PREFIX, new OAuthRoute(this));
            route(WebssoUrlConstants.URI_SAML2_METADATA, new MetadataRoute(this));
            route(WebssoUrlConstants.URI_STS, new StsRoute(this));
            server.start();
            return this;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the stand-in SSO server", e);
        }
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Sends each request whose collapsed path starts with {@code prefix} to {@code handler}. */
    private void route(String prefix, HttpHandler handler) {
        routes.put(prefix, handler);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = path(exchange);
        try {
            for (Map.Entry<String, HttpHandler> route : routes.entrySet()) {
                if (path.startsWith(route.getKey())) {
                    route.getValue().handle(exchange);
                    return;
                }
            }
            send(exchange, 404, "text/plain", "Not found: " + path);
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    public Tenant addTenant(String name) {
        return tenants.computeIfAbsent(name, Tenant::new);
    }

    /** Adds a user {@code name@domain} to {@code tenant}; groups are given as name@domain. */
    public User addUser(String tenant, String upn, String password, boolean admin, String... groups) {
        String[] parts = upn.split("@", 2);
        User user = new User(parts[0], parts[1], password, admin, Arrays.asList(groups));
        tenant(tenant).users.put(upn.toLowerCase(), user);
        return user;
    }

    public Solution addSolution(String tenant, String name, X509Certificate certificate) {
        Solution solution = new Solution(name, certificate, name);
        tenant(tenant).solutions.put(name, solution);
        return solution;
    }

    public void addOAuthClient(String tenant, String clientId, String secret) {
        tenant(tenant).oauthClients.put(clientId, secret);
    }

    /** The tenant of that name, or null. */
    public Tenant tenant(String name) {
        return name == null ? null : tenants.get(name);
    }

    public String host() {
        return "127.0.0.1";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** {@code host:port}, as the library's SSO host settings take it. */
    public String hostAndPort() {
        return host() + ":" + port();
    }

    public X509Certificate tlsCertificate() {
        return tlsCertificate;
    }

    public KeyPair signingKeys() {
        return signingKeys;
    }

    public X509Certificate signingCertificate() {
        return signingCertificate;
    }

    /** The tenant's IdP metadata URL, also the Issuer of the assertions its STS issues. */
    public String metadataUrl(String tenant) {
        return "https://" + hostAndPort() + WebssoUrlConstants.URI_SAML2_METADATA
                + "/" + tenant;
    }

    /** Parses an assertion, checking that this server's STS signed it and that it is valid now. */
    public SamlToken checkToken(String xml)
            throws InvalidTokenException {
        return new DefaultTokenFactory().parseToken(xml,
                new X509Certificate[] { signingCertificate }, 0);
    }

    /** Whether {@code signature} (base64, SHA256withRSA) is the certificate's key's signature of {@code body}. */
    static boolean signed(X509Certificate certificate, String body, String signature) {
        if (signature == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(certificate);
            verifier.update(body.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /** The certificate, DER in base64. */
    static String encode(X509Certificate certificate) {
        try {
            return Base64.getEncoder().encodeToString(certificate.getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The certificate of a base64 DER text; IllegalArgumentException if it is none. */
    static X509Certificate decode(String base64) {
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unreadable certificate", e);
        }
    }

    /** The request path with repeated slashes collapsed. */
    public static String path(HttpExchange exchange) {
        return exchange.getRequestURI().getPath().replaceAll("/{2,}", "/");
    }

    /** The path segment that follows {@code prefix}, e.g. the tenant of /sts/STSService/{tenant}. */
    public static String segmentAfter(HttpExchange exchange, String prefix) {
        String rest = path(exchange).substring(prefix.length()).replaceFirst("^/", "");
        int slash = rest.indexOf('/');
        return slash < 0 ? rest : rest.substring(0, slash);
    }

    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Parses an application/x-www-form-urlencoded text (a body or a query). */
    public static Map<String, String> form(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        try {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    public static void send(HttpExchange exchange, int status, String contentType, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
