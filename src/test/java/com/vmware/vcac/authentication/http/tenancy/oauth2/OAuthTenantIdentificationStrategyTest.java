/*
 * Checks how OAuthTenantIdentificationStrategy names a tenant from the bearer JWT in the
 * Authorization header. It uses the token's "tenant" claim when present, otherwise the first label
 * of the issuer host after a leading "www", in lower case. It gives null when the header holds no
 * parseable token or there is no header.
 */
package com.vmware.vcac.authentication.http.tenancy.oauth2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.vcac.stub.sso.OAuthRoute;
import com.vmware.vcac.stub.sso.SsoStubServer;
import com.vmware.vcac.test.SsoFixture;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class OAuthTenantIdentificationStrategyTest {

    private final SsoStubServer server = SsoFixture.get().server;
    private final OAuthTenantIdentificationStrategy strategy = new OAuthTenantIdentificationStrategy();

    @Test
    void tenantClaimElseFirstLabelOfTheIssuerHost() {
        Map<String, Object> claims = OAuthRoute.claims(server, "Acme", "user", "acme", "portal", "USER", 600);
        // Claims built with "Acme" and "acme" and carrying a tenant claim give "acme".
        assertEquals("acme", identify(claims));

        claims.remove("tenant");
        claims.put("iss", "https://www.coke.example.com/SAAS/auth");
        assertEquals("coke", identify(claims));
        // "Pepsi.example.com" gives "pepsi", so the label is lower-cased.
        claims.put("iss", "https://Pepsi.example.com/SAAS/auth");
        assertEquals("pepsi", identify(claims));
    }

    @Test
    void noTenantForGarbageOrNoToken() {
        // A three-part value that does not decode, a value with no dots, and a request with no
        // header all give null rather than an exception.
        assertNull(strategy.identifyTenant(request("Bearer abc.def.ghi")));
        assertNull(strategy.identifyTenant(request("Bearer not-a-jwt")));
        assertNull(strategy.identifyTenant(new MockHttpServletRequest()));
    }

    private String identify(Map<String, Object> claims) {
        return strategy.identifyTenant(request("Bearer " + OAuthRoute.sign(claims, server.signingKeys().getPrivate())));
    }

    private static MockHttpServletRequest request(String authorization) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api");
        request.addHeader("Authorization", authorization);
        return request;
    }
}
