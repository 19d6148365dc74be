/*
 * Builds SAML identity provider metadata as strings and checks what
 * IdpUtils.getIdPConfigurationFromMetadata reads from it and when it refuses. metadata() fills a
 * fixed descriptor that has two name-id formats, two sign-on services and one logout service,
 * taking the validUntil attribute and the key descriptor as inputs, so each case changes only
 * those parts. The signing key embeds a certificate made when the class loads, so the parsed
 * certificate can be compared with it. The second test rewrites the same document to use namespace
 * prefixes and puts an encryption key first. The parameterized test lists the inputs that must be
 * refused with IllegalArgumentException.
 */
package com.vmware.vcac.platform.security.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.vcac.stub.sso.StubCertificates;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class IdpUtilsTest {

    private static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
    private static final String POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
    private static final String EMAIL = "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress";
    private static final String UPN = "http://schemas.xmlsoap.org/claims/UPN";
    private static final String ENTITY_ID = "https://sso.example/websso/SAML2/Metadata/acme";
    private static final X509Certificate CERTIFICATE = StubCertificates.selfSigned(StubCertificates.newKeyPair(),
            "sso.example");
    /**
     * The certificate is embedded as base64 inside ds:X509Certificate under a key descriptor
     * marked for signing.
     */
    private static final String SIGNING_KEY = "<KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:X509Data>"
            + "<ds:X509Certificate>" + base64() + "</ds:X509Certificate></ds:X509Data></ds:KeyInfo></KeyDescriptor>";

    private static String base64() {
        try {
            // The MIME encoder breaks the base64 into lines, so the parser must accept whitespace
            // inside the certificate text.
            return Base64.getMimeEncoder().encodeToString(CERTIFICATE.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Metadata of an IdP with two name-id formats, two SSO and one SLO services. */
    private static String metadata(String validUntil, String keyDescriptor) {
        // validUntil is inserted directly into the opening tag, so callers pass it with a leading
        // space, or an empty string to leave it out.
        return "<EntityDescriptor xmlns=\"urn:oasis:names:tc:SAML:2.0:metadata\""
                + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"" + ENTITY_ID + "\"" + validUntil + ">"
                + "<IDPSSODescriptor protocolSupportEnumeration=\"urn:oasis:names:tc:SAML:2.0:protocol\">"
                + keyDescriptor
                + "<SingleLogoutService Binding=\"" + REDIRECT + "\" Location=\"https://sso.example/slo\"/>"
                + "<NameIDFormat>" + EMAIL + "</NameIDFormat><NameIDFormat>" + UPN + "</NameIDFormat>"
                + "<SingleSignOnService Binding=\"" + REDIRECT + "\" Location=\"https://sso.example/sso\"/>"
                + "<SingleSignOnService Binding=\"" + POST + "\" Location=\"https://sso.example/sso-post\"/>"
                + "</IDPSSODescriptor></EntityDescriptor>";
    }

    @Test
    void metadataGivesTheIdpConfiguration() {
        IDPConfiguration idp = IdpUtils.getIdPConfigurationFromMetadata("acme",
                metadata(" validUntil=\"2999-01-01T00:00:00Z\"", SIGNING_KEY));
        assertEquals("acme", idp.getAlias());
        assertEquals(ENTITY_ID, idp.getEntityID());
        assertEquals(CERTIFICATE, idp.getSigningCertificate());
        // Name-id formats and services are expected in document order, so index 1 of the sign-on
        // services is the POST binding.
        assertEquals(Arrays.asList(EMAIL, UPN), idp.getNameIDFormats());
        assertEquals(2, idp.getSingleSignOnServices().size());
        assertEquals("https://sso.example/sso-post", idp.getSingleSignOnServices().get(1).getLocation());
        assertEquals(POST, idp.getSingleSignOnServices().get(1).getBinding());
        assertEquals("https://sso.example/slo", idp.getSingleLogoutServices().get(0).getLocation());
        assertEquals(REDIRECT, idp.getSingleLogoutServices().get(0).getBinding());

        // The same descriptor without validUntil, wrapped in an EntitiesDescriptor, must be read
        // the same way.
        String wrapped = "<EntitiesDescriptor xmlns=\"urn:oasis:names:tc:SAML:2.0:metadata\">"
                + metadata("", SIGNING_KEY) + "</EntitiesDescriptor>";
        assertEquals(ENTITY_ID, IdpUtils.getIdPConfigurationFromMetadata("acme", wrapped).getEntityID());
    }

    @Test
    void prefixedMetadataWithAnEncryptionKeyFirstGivesTheIdpConfiguration() {
        // The first key is marked for encryption and the second has no use attribute, so the
        // signing certificate has to come from the unmarked key, not simply the first key.
        String keys = SIGNING_KEY.replace("signing", "encryption") + SIGNING_KEY.replace(" use=\"signing\"", "");
        // Turns ds: into sig:, then the regex adds md: to every element tag not already prefixed
        // with sig:, so "</NameIDFormat>" becomes "</md:NameIDFormat>" while "<sig:KeyInfo>" is
        // left alone; validUntil here has fractional seconds and a time-zone offset.
        String prefixed = metadata(" validUntil=\"2999-01-01T00:00:00.250+02:00\"", keys).replace("ds:", "sig:")
                .replace("xmlns:ds=", "xmlns:sig=").replaceAll("<(/?)(?!/?sig:)", "<$1md:").replace("xmlns=", "xmlns:md=");

        IDPConfiguration idp = IdpUtils.getIdPConfigurationFromMetadata("acme", prefixed);

        assertEquals(CERTIFICATE, idp.getSigningCertificate());
        assertEquals(Arrays.asList(EMAIL, UPN), idp.getNameIDFormats());
        assertEquals(2, idp.getSingleSignOnServices().size());
        assertEquals("https://sso.example/slo", idp.getSingleLogoutServices().get(0).getLocation());
    }

    static Stream<String> unusableMetadata() {
        // In order: expired, a validUntil that is not a date, no key, only an encryption key, a
        // certificate whose encoding has been corrupted by extra leading characters, no IdP
        // descriptor, the wrong root element, and text that is not XML.
        return Stream.of(metadata(" validUntil=\"2001-01-01T00:00:00Z\"", SIGNING_KEY),
                metadata(" validUntil=\"next year\"", SIGNING_KEY),
                metadata("", ""),
                metadata("", SIGNING_KEY.replace("signing", "encryption")),
                metadata("", SIGNING_KEY.replace("<ds:X509Certificate>", "<ds:X509Certificate>bm90")),
                "<EntityDescriptor xmlns=\"urn:oasis:names:tc:SAML:2.0:metadata\" entityID=\"" + ENTITY_ID + "\"/>",
                "<Metadata/>",
                "not XML");
    }

    @ParameterizedTest
    @MethodSource("unusableMetadata")
    void unusableMetadataIsRefused(String metadata) {
        assertThrows(IllegalArgumentException.class, () -> IdpUtils.getIdPConfigurationFromMetadata("acme", metadata));
    }
}
