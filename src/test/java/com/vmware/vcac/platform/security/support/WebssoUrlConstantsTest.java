/*
 * Checks the URLs that WebssoUrlConstants builds for the SSO server and for the tenant-URL
 * endpoints. The SSO builders add port 7444 when the host has none and keep a port that is given;
 * a tenant that is empty or null leaves out the last path segment. The tenant-URL builders put the
 * tenant where the horizon.tenant.url.mode system property says. Each parameterized row sets that
 * property, and the @AfterEach hook clears it so the default mode holds for the next test.
 */
package com.vmware.vcac.platform.security.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class WebssoUrlConstantsTest {

    private static final String MODE = "horizon.tenant.url.mode";

    @AfterEach
    void defaultMode() {
        System.clearProperty(MODE);
    }

    @Test
    void ssoUrlsUseTheGivenPortOrTheStsPort() {
        // With no port in the host the STS port 7444 is added; with "sso.example:8443" that port
        // is kept, and an empty tenant leaves out the tenant path segment.
        assertEquals("https://sso.example:7444/sts/STSService/acme",
                WebssoUrlConstants.buildStsURL("sso.example", "acme").toString());
        assertEquals("https://sso.example:8443/sts/STSService",
                WebssoUrlConstants.buildStsURL("sso.example:8443", "").toString());
        // An IPv6 host in brackets keeps its brackets, and for the admin URL a null tenant is
        // treated like an empty one.
        assertEquals("https://[::1]:7444/sso-adminserver/sdk/acme",
                WebssoUrlConstants.buildAdminSsoURL("[::1]", "acme").toString());
        assertEquals("https://sso.example:8443/sso-adminserver/sdk",
                WebssoUrlConstants.buildAdminSsoURL("sso.example:8443", null).toString());
        assertEquals("https://sso.example:7444/sso-adminserver/idp",
                WebssoUrlConstants.buildIdpSsoURL("sso.example").toString());
        // A host that contains a path is refused.
        assertThrows(IllegalArgumentException.class, () -> WebssoUrlConstants.buildStsURL("sso.example/x", "acme"));
    }

    /**
     * Rows: no mode puts the tenant in the path (t/acme); param:tenant adds it as a query
     * parameter; domain uses it as the host's first label, replacing id with acme. The base URL
     * uses port 443, while the token URL keeps the 8443 given in the host.
     */
    @ParameterizedTest
    @CsvSource({
            ", https://id.example:443, https://id.example:8443/SAAS/t/acme/auth/oauthtoken, SAAS/t/acme/auth/oauthtoken",
            "param:tenant, https://id.example:443?tenant=acme, https://id.example:8443/SAAS/auth/oauthtoken?tenant=acme,"
                    + " SAAS/auth/oauthtoken",
            "domain, https://acme.example:443, https://acme.example:8443/SAAS/auth/oauthtoken, SAAS/auth/oauthtoken"})
    void horizonUrlsPutTheTenantWhereTheTenantUrlModeSays(String mode, String base, String token, String endpoint) {
        // An empty first CSV column arrives as null, and leaving the property unset tests the
        // default mode.
        if (mode != null) {
            System.setProperty(MODE, mode);
        }
        assertEquals(base, WebssoUrlConstants.buildHorizonSsoURL("id.example", "acme").toString());
        assertEquals(token, WebssoUrlConstants.buildHorizonStsURL("id.example:8443", "acme").toString());
        assertEquals(endpoint, WebssoUrlConstants.getHorizonTokenEndpoint("acme"));
        // The authorization endpoint is the token endpoint with oauthtoken replaced by
        // oauth2/authorize, in every mode.
        assertEquals(endpoint.replace("oauthtoken", "oauth2/authorize"),
                WebssoUrlConstants.getHorizonAuthorizationEndpoint("acme"));
        // The health URL does not depend on the mode and always uses port 443.
        assertEquals("https://id.example:443/SAAS/API/1.0/REST/system/health",
                WebssoUrlConstants.buildHorizonSsoStatusURL("id.example").toString());
    }
}
