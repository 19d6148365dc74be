/*
 * Part of the stand-in SSO server (test scope): the IdP metadata at /websso/SAML2/Metadata/{tenant}, a SAML 2.0
 * EntityDescriptor with the STS signing certificate, in the shape IdpUtils and MetadataParseUtil read.
 */
package com.vmware.vcac.stub.sso;

import com.vmware.vcac.platform.security.support.WebssoUrlConstants;

import java.io.IOException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class MetadataRoute implements HttpHandler {

    private final SsoStubServer server;

    MetadataRoute(SsoStubServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String tenant = SsoStubServer.segmentAfter(exchange, WebssoUrlConstants.URI_SAML2_METADATA);
        if (server.tenant(tenant) == null) {
            SsoStubServer.send(exchange, 404, "text/plain", "No tenant " + tenant);
            return;
        }
        String certificate = SsoStubServer.encode(server.signingCertificate());
        String base = "https://" + server.hostAndPort() + "/websso/SAML2/";
        String binding = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
        SsoStubServer.send(exchange, 200, "application/samlmetadata+xml",
                "<EntityDescriptor xmlns=\"urn:oasis:names:tc:SAML:2.0:metadata\""
                + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"" + server.metadataUrl(tenant) + "\">"
                + "<IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + "<KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>" + certificate
                + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></KeyDescriptor>"
                + "<SingleLogoutService Binding=\"" + binding + "\" Location=\"" + base + "SLO/" + tenant + "\"/>"
                + "<NameIDFormat>http://schemas.xmlsoap.org/claims/UPN</NameIDFormat>"
                + "<SingleSignOnService Binding=\"" + binding + "\" Location=\"" + base + "SSO/" + tenant + "\"/>"
                + "</IDPSSODescriptor></EntityDescriptor>");
    }
}
