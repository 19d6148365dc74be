/*
 * Part of the stand-in SSO server (test scope), standing in for the vIDM OAuth2 token endpoint
 * /SAAS/t/{tenant}/auth/oauthtoken and its public key at /SAAS/API/1.0/REST/auth/token?attribute=publicKey&format=pem.
 * Clients authenticate with HTTP Basic. Grants: client_credentials, password, and the JWT bearer grant
 * (urn:ietf:params:oauth:grant-type:jwt-bearer) that exchanges a valid access token of this server for one issued
 * to the requesting client. Access tokens are RS256 JWTs signed with the server's signing key.
 */
package com.vmware.vcac.stub.sso;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.vmware.horizon.common.api.token.JWTException;
import com.vmware.horizon.common.api.token.SuiteToken;
import com.vmware.horizon.common.api.token.SuiteTokenException;

public class OAuthRoute implements HttpHandler {

    public static final String PREFIX = "/SAAS/";
    private static final String JWT_BEARER_GRANT = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private static final long LIFETIME_SECONDS = 3600;
    private static final Pattern TOKEN_PATH = Pattern.compile("/SAAS/t/([^/]+)/auth/oauthtoken");
    private static final ObjectMapper JSON = new ObjectMapper();

    private final SsoStubServer server;

    public OAuthRoute(SsoStubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = SsoStubServer.path(exchange);
        Matcher token = TOKEN_PATH.matcher(path);
        if (path.equals("/SAAS/API/1.0/REST/auth/token")
                && "publicKey".equals(SsoStubServer.form(exchange.getRequestURI().getRawQuery()).get("attribute"))) {
            String der = Base64.getMimeEncoder(64, new byte[] { '\n' })
                    .encodeToString(server.signingKeys().getPublic().getEncoded());
            SsoStubServer.send(exchange, 200, "application/x-pem-file",
                    "-----BEGIN PUBLIC KEY-----\n" + der + "\n-----END PUBLIC KEY-----\n");
        } else if (token.matches() && "POST".equals(exchange.getRequestMethod())) {
            issue(exchange, server.tenant(token.group(1)));
        } else {
            SsoStubServer.send(exchange, 404, "text/plain", "Not found: " + path);
        }
    }

    private void issue(HttpExchange exchange, SsoStubServer.Tenant tenant) throws IOException {
        String[] client = basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
        if (tenant == null || client == null || !client[1].equals(tenant.oauthClients.get(client[0]))) {
            error(exchange, 401, "invalid_client", "Unknown tenant or client, or a wrong client secret.");
            return;
        }
        Map<String, String> form = SsoStubServer.form(SsoStubServer.body(exchange));
        String grant = String.valueOf(form.get("grant_type"));
        Map<String, Object> claims;
        if (grant.equals("client_credentials")) {
            claims = claims(server, tenant.name, client[0], tenant.name, client[0], "SERVICE", LIFETIME_SECONDS);
        } else if (grant.equals("password")) {
            SsoStubServer.User user = tenant.users.get(String.valueOf(form.get("username")).toLowerCase());
            if (user == null || !user.password.equals(form.get("password"))) {
                error(exchange, 400, "invalid_grant", "Wrong user name or password.");
                return;
            }
            claims = claims(server, tenant.name, user.name, user.domain, client[0], "USER", LIFETIME_SECONDS);
        } else if (grant.equals(JWT_BEARER_GRANT)) {
            SuiteToken assertion = ownToken(form.get("assertion"), tenant.name);
            if (assertion == null) {
                error(exchange, 400, "invalid_grant", "The assertion is not a valid access token of this server.");
                return;
            }
            claims = claims(server, tenant.name, assertion.getUserName(), assertion.getDomain(), client[0],
                    assertion.getPrincipalType(), LIFETIME_SECONDS);
        } else {
            // Only the client_credentials, password and JWT bearer grants are handled, so in this
            // stub a refresh_token or authorization_code grant gets unsupported_grant_type, unlike
            // the vIDM token endpoint, which accepts both.
            error(exchange, 400, "unsupported_grant_type", "Unsupported grant type " + grant);
            return;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", sign(claims, server.signingKeys().getPrivate()));
        answer.put("token_type", "Bearer");
        answer.put("expires_in", LIFETIME_SECONDS);
        SsoStubServer.send(exchange, 200, "application/json", JSON.writeValueAsString(answer));
    }

    /** The decoded token if it is one this server issued for the tenant, unexpired and correctly signed. */
    private SuiteToken ownToken(String jwt, String tenant) {
        try {
            SuiteToken token = SuiteToken.decodeSuiteToken(jwt);
            String[] parts = SuiteToken.splitToken(jwt);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(server.signingKeys().getPublic());
            signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            boolean valid = signature.verify(Base64.getUrlDecoder().decode(parts[2]))
                    && issuer(server, tenant).equals(token.getIssuer())
                    && token.getExpires() > System.currentTimeMillis() / 1000;
            return valid ? token : null;
        } catch (SuiteTokenException | JWTException | GeneralSecurityException e) {
            return null;
        }
    }

    private static String[] basicCredentials(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[] { decoded.substring(0, colon), decoded.substring(colon + 1) };
    }

    private static void error(HttpExchange exchange, int status, String error, String description)
            throws IOException {
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put("error", error);
        answer.put("error_description", description);
        SsoStubServer.send(exchange, status, "application/json", JSON.writeValueAsString(answer));
    }

    /** The issuer of the server's access tokens for a tenant. */
    public static String issuer(SsoStubServer server, String tenant) {
        return "https://" + server.hostAndPort() + "/SAAS/t/" + tenant + "/auth";
    }

    /**
     * The claims of an access token the server issues now for the tenant, valid for {@code lifetimeSeconds}
     * (negative for one that has already expired).
     */
    public static Map<String, Object> claims(SsoStubServer server, String tenant, String name, String domain,
            String clientId, String principalType, long lifetimeSeconds) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("prn", name);
        claims.put("domain", domain);
        claims.put("cid", clientId);
        claims.put("prn_type", principalType);
        claims.put("tenant", tenant);
        claims.put("iss", issuer(server, tenant));
        claims.put("iat", now);
        claims.put("exp", now + lifetimeSeconds);
        return claims;
    }

    /** An RS256 JWT of the claims, signed with the key (the server's signing key or, for a forged one, another). */
    public static String sign(Map<String, Object> claims, PrivateKey key) {
        try {
            Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
            String header = "{\"alg\":\"RS256\",\"typ\":\"JWT\"}";
            String content = base64.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                    + base64.encodeToString(JSON.writeValueAsBytes(claims));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(content.getBytes(StandardCharsets.US_ASCII));
            return content + "." + base64.encodeToString(signature.sign());
        } catch (GeneralSecurityException | JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
