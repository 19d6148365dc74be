/*
 * Signs a token with the stub SSO server's private key for the fixture tenant and checks that the
 * extractor turns it into an OAuth token with the same access token, subject, client id and
 * issuer. It also checks that malformed strings are refused with BadCredentialsException.
 */
package com.vmware.vcac.authentication.http;

import static com.vmware.vcac.test.SsoFixture.CLIENT_ID;
import static com.vmware.vcac.test.SsoFixture.TENANT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vcac.authentication.http.spring.oauth2.OAuthToken;
import com.vmware.vcac.stub.sso.OAuthRoute;
import com.vmware.vcac.stub.sso.SsoStubServer;
import com.vmware.vcac.test.SsoFixture;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.BadCredentialsException;

class OAuth2TokenExtractorTest {

    private final OAuth2TokenExtractor extractor = new OAuth2TokenExtractor();

    @Test
    void extractsAGoodTokenAndRefusesABadOne() {
        SsoStubServer server = SsoFixture.get().server;
        String jwt = OAuthRoute.sign(OAuthRoute.claims(server, TENANT, "user", TENANT, CLIENT_ID, "USER", 600),
                server.signingKeys().getPrivate());
        OAuthToken token = extractor.extractToken(jwt, TENANT);
        assertEquals(jwt, token.getAccessToken());
        assertEquals("user@vsphere.local", token.getSubject().asString());
        assertEquals(CLIENT_ID, token.getClientId());
        assertEquals(OAuthRoute.issuer(server, TENANT), token.getSuiteToken().getIssuer());

        // A dotted three-part string that the server did not sign, and a string with no dots, must
        // both fail with BadCredentialsException rather than any other exception.
        assertThrows(BadCredentialsException.class, () -> extractor.extractToken("abc.e30.sig", TENANT));
        assertThrows(BadCredentialsException.class, () -> extractor.extractToken("not-a-jwt", TENANT));
    }
}
