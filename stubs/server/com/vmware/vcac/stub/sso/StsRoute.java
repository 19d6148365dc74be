/*
 * Part of the stand-in SSO server (test scope): the STS at /sts/STSService/{tenant}. It answers the SDK stand-in's
 * own form requests (not WS-Trust) with signed assertions: issue by user and password, by solution certificate,
 * act-as, delegate-to and renew. A request that names a holder's certificate must be signed with its key.
 * Answers: 200 with the assertion, 401 for a wrong user or password, 400/403/404 for other refusals.
 */
package com.vmware.vcac.stub.sso;

import com.vmware.vcac.platform.security.support.WebssoUrlConstants;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class StsRoute implements HttpHandler {

    private final SsoStubServer server;

    StsRoute(SsoStubServer server) {
        this.server = server;
    }

    /** A request the STS refuses, with the HTTP status of the answer. */
    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = SsoStubServer.body(exchange);
        try {
            SsoStubServer.Tenant tenant = server.tenant(SsoStubServer.segmentAfter(exchange, WebssoUrlConstants.URI_STS));
            if (tenant == null || !"POST".equals(exchange.getRequestMethod())) {
                throw new Refused(404, "No STS here");
            }
            Map<String, String> form = SsoStubServer.form(body);
            SamlAssertion assertion = issue(tenant, form, holder(exchange, body, form));
            long requested = Long.parseLong(form.getOrDefault("lifetime", "0"));
            long lifetime = requested > 0 ? Math.min(requested, SsoStubServer.MAX_TOKEN_LIFETIME_SECONDS)
                    : SsoStubServer.MAX_TOKEN_LIFETIME_SECONDS;
            long now = System.currentTimeMillis();
            String xml = assertion.sign(server.metadataUrl(tenant.name), new Date(now), new Date(now + lifetime * 1000),
                    server.signingKeys().getPrivate());
            SsoStubServer.send(exchange, 200, "application/xml", xml);
        } catch (Refused e) {
            // A refusal goes back as plain text with the status the Refused carries, unlike the
            // vSphere STS, a WS-Trust SOAP service, which reports a refused request as a SOAP
            // fault.
            SsoStubServer.send(exchange, e.status, "text/plain", e.getMessage());
        }
    }

    private SamlAssertion issue(SsoStubServer.Tenant tenant, Map<String, String> form, X509Certificate holder)
            throws Refused {
        boolean renewable = Boolean.parseBoolean(form.get("renewable"));
        boolean delegable = Boolean.parseBoolean(form.get("delegable"));
        switch (String.valueOf(form.get("operation"))) {
        case "password": {
            SsoStubServer.User user = tenant.users.get(String.valueOf(form.get("subject")).toLowerCase());
            if (user == null || !user.password.equals(form.get("password"))) {
                throw new Refused(401, "Wrong user name or password");
            }
            return new SamlAssertion(user.name + "@" + user.domain, user.groups, false, holder)
                    .flags(renewable, delegable);
        }
        case "certificate": {
            SsoStubServer.Solution solution = tenant.solutions.values().stream()
                    .filter(candidate -> candidate.certificate.equals(holder)).findFirst()
                    .orElseThrow(() -> new Refused(403, "The certificate is not a solution user's"));
            String principal = solution.name + "@" + tenant.name;
            if (form.get("actAs") == null) {
                return new SamlAssertion(principal, Collections.emptyList(), true, holder).flags(renewable, delegable);
            }
            SamlToken actAs = check(form.get("actAs"));
            if (!actAs.isDelegable()) {
                throw new Refused(403, "The token to act as is not delegable");
            }
            return SamlAssertion.of(actAs, holder).delegate(principal).flags(renewable, delegable);
        }
        case "token": {
            SamlToken token = held(check(form.get("token")), holder);
            String delegateTo = form.get("delegateTo");
            if (delegateTo == null) {
                return SamlAssertion.of(token, holder).flags(renewable, delegable);
            }
            SsoStubServer.Solution delegate = tenant.solutions.get(delegateTo);
            if (delegate == null || !token.isDelegable()) {
                throw new Refused(403, "The token cannot be delegated to " + delegateTo);
            }
            return SamlAssertion.of(token, delegate.certificate).delegate(delegate.name + "@" + tenant.name)
                    .flags(renewable, delegable);
        }
        case "renew": {
            SamlToken token = held(check(form.get("token")), holder);
            if (!token.isRenewable()) {
                throw new Refused(403, "The token is not renewable");
            }
            return SamlAssertion.of(token, token.getConfirmationCertificate());
        }
        default:
            throw new Refused(400, "Unknown operation " + form.get("operation"));
        }
    }

    private SamlToken check(String xml) throws Refused {
        try {
            return server.checkToken(xml);
        } catch (InvalidTokenException e) {
            throw new Refused(403, "Invalid token: " + e.getMessage());
        }
    }

    /** Only the holder of a holder-of-key token may use it in a request. */
    private static SamlToken held(SamlToken token, X509Certificate holder) throws Refused {
        if (token.getConfirmationCertificate() != null && !token.getConfirmationCertificate().equals(holder)) {
            throw new Refused(403, "The request is not signed by the token's holder");
        }
        return token;
    }

    /** The certificate the request claims, once its signature of the body is verified; null if none is claimed. */
    private static X509Certificate holder(HttpExchange exchange, String body, Map<String, String> form)
            throws Refused {
        if (form.get("certificate") == null) {
            return null;
        }
        X509Certificate certificate;
        try {
            certificate = SsoStubServer.decode(form.get("certificate"));
        } catch (IllegalArgumentException e) {
            throw new Refused(400, "Unreadable certificate: " + e);
        }
        // The holder's proof is an SHA256withRSA signature of the raw form body, carried in the
        // X-Request-Signature header, unlike the vSphere STS, which takes a WS-Security XML
        // signature in the SOAP header of a holder-of-key request.
        if (SsoStubServer.signed(certificate, body, exchange.getRequestHeaders().getFirst("X-Request-Signature"))) {
            return certificate;
        }
        throw new Refused(403, "The request is not signed with the key of its certificate");
    }
}
