/*
 * Part of the stand-in SSO server (test scope): stands in for the SSO admin service at
 * /sso-adminserver/sdk/{tenant}, in the form protocol of the admin client stand-in (VmomiAdminClient): a form
 * with the operation and its arguments, answered by a form, or by status 500 with a fault name and message.
 * The certificate queries answer the STS signing certificate to anyone; every other operation needs a token
 * that the STS issued ("Authorization: SAML <base64 XML>"; a holder-of-key token also needs the body signed
 * with its key in X-Request-Signature) for a user with the administrator flag or a solution with the
 * Administrator role. Solution users are the tenant's solutions, which the STS issues tokens to.
 */
package com.vmware.vcac.stub.sso;

import com.vmware.vcac.platform.security.support.WebssoUrlConstants;
import com.vmware.vcac.stub.sso.SsoStubServer.Solution;
import com.vmware.vcac.stub.sso.SsoStubServer.Tenant;
import com.vmware.vcac.stub.sso.SsoStubServer.User;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class SsoAdminRoute implements HttpHandler {

    private final SsoStubServer server;

    SsoAdminRoute(SsoStubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body = SsoStubServer.body(exchange);
        Map<String, String> answer = new LinkedHashMap<>();
        int status = 200;
        try {
            Tenant tenant = server.tenant(SsoStubServer.segmentAfter(exchange, WebssoUrlConstants.URI_SSO_ADMIN));
            if (tenant == null) {
                throw new Fault("InternalError", "No such tenant");
            }
            answer(tenant, SsoStubServer.form(body), exchange, body, answer);
        } catch (Fault fault) {
            status = 500;
            answer.clear();
            answer.put("fault", fault.name);
            answer.put("message", fault.getMessage());
        }
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : answer.entrySet()) {
            form.append(form.length() > 0 ? "&" : "").append(entry.getKey()).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        SsoStubServer.send(exchange, status, "application/x-www-form-urlencoded", form.toString());
    }

    private void answer(Tenant tenant, Map<String, String> request, HttpExchange exchange, String body,
            Map<String, String> answer) throws Fault {
        String operation = String.valueOf(request.get("operation"));
        if (operation.equals("getIssuersCertificates") || operation.equals("getTrustedCertificates")) {
            answer.put("certificates", SsoStubServer.encode(server.signingCertificate()));
            return;
        }
        authenticate(tenant, exchange, body);
        String name = request.get("name");
        Map<String, Solution> solutions = tenant.solutions;
        synchronized (solutions) {
            Solution solution = solutions.get(name);
            switch (operation) {
            case "findSolutionUser":
                if (solution != null) {
                    answer.put("name", solution.name);
                    answer.put("certificate", SsoStubServer.encode(solution.certificate));
                    if (solution.description != null) {
                        answer.put("description", solution.description);
                    }
                }
                break;
            case "createLocalSolutionUser":
                X509Certificate certificate = SsoStubServer.decode(request.get("certificate"));
                if (solution != null) {
                    throw new Fault("InvalidPrincipal", "A solution user named " + name + " exists already");
                }
                for (Solution other : solutions.values()) {
                    if (other.certificate.equals(certificate)) {
                        throw new Fault("DuplicateSolutionCertificate",
                                "The certificate is registered already for " + other.name);
                    }
                }
                solutions.put(name, new Solution(name, certificate, request.get("description")));
                answer.put("name", name);
                answer.put("domain", tenant.name);
                break;
            case "deleteLocalPrincipal":
                if (solutions.remove(name) == null) {
                    throw new Fault("InvalidPrincipal", "No solution user named " + name);
                }
                break;
            case "grantRole":
                if (solution == null) {
                    throw new Fault("InvalidPrincipal", "No solution user named " + name);
                }
                answer.put("granted", String.valueOf(solution.roles.add(request.get("role"))));
                break;
            default:
                throw new Fault("InternalError", "Unknown operation " + operation);
            }
        }
    }

    /** Accepts a valid token of the STS, signed for if holder-of-key, of an administrator of the tenant. */
    private void authenticate(Tenant tenant, HttpExchange exchange, String body) throws Fault {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("SAML ")) {
            throw new Fault("NotAuthenticated", "No token");
        }
        SamlToken token;
        try {
            String xml = new String(Base64.getDecoder().decode(authorization.substring(5)), StandardCharsets.UTF_8);
            token = server.checkToken(xml);
        } catch (InvalidTokenException | IllegalArgumentException e) {
            throw new Fault("NotAuthenticated", "Invalid token: " + e.getMessage());
        }
        if (token.getConfirmationType() == ConfirmationType.HOLDER_OF_KEY && !SsoStubServer.signed(
                token.getConfirmationCertificate(), body, exchange.getRequestHeaders().getFirst("X-Request-Signature"))) {
            throw new Fault("NotAuthenticated", "The request is not signed with the token's key");
        }
        PrincipalId subject = token.getSubject();
        boolean administrator;
        if (token.isSolution()) {
            Solution solution = tenant.solutions.get(subject.getName());
            administrator = solution != null && solution.roles.contains("Administrator");
        } else {
            User user = tenant.users.get((subject.getName() + "@" + subject.getDomain()).toLowerCase());
            administrator = user != null && user.admin;
        }
        if (!administrator) {
            throw new Fault("NoPermission", subject + " is not an administrator of " + tenant.name);
        }
    }

    /** An answer with a fault name that the admin client maps to its exception. */
    private static final class Fault extends Exception {
        final String name;

        Fault(String name, String message) {
            super(message);
            this.name = name;
        }
    }
}
