/*
 * Exercises OAuth2TokenService against the SsoFixture server reached through the REST endpoint
 * rest. It covers cached solution tokens, password-based user tokens and their renewal, token
 * exchange when another client's token is propagated, and CompositeTokenService choosing between
 * SAML and OAuth services by endpoint and token. header turns any Authentication into the
 * Authorization value it writes. mint and token create and parse JWTs for chosen clients, so
 * propagation can be checked per client.
 */
package com.vmware.vcac.authentication.sts;

import static com.vmware.vcac.test.SsoFixture.CLIENT_ID;
import static com.vmware.vcac.test.SsoFixture.CLIENT_SECRET;
import static com.vmware.vcac.test.SsoFixture.TENANT;
import static com.vmware.vcac.test.SsoFixture.USER;
import static com.vmware.vcac.test.SsoFixture.USER_PASSWORD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcac.authentication.context.Tenant;
import com.vmware.vcac.authentication.http.OAuth2TokenExtractor;
import com.vmware.vcac.authentication.http.context.GenericRequestSecurityContextProvider;
import com.vmware.vcac.authentication.http.spring.oauth2.OAuthToken;
import com.vmware.vcac.authentication.sso.client.BaseSsoAuthentication;
import com.vmware.vcac.platform.rest.client.authentication.Authentication;
import com.vmware.vcac.platform.rest.client.authentication.oauth2.OAuth2AccessTokenAuthentication;
import com.vmware.vcac.platform.security.scope.TokenHolder;
import com.vmware.vcac.stub.sso.OAuthRoute;
import com.vmware.vcac.stub.sso.SsoStubServer;
import com.vmware.vcac.test.SsoFixture;
import com.vmware.vim.sso.client.SamlToken;

import java.net.URI;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.BadCredentialsException;

class OAuth2TokenServiceTest {

    private static final SsoFixture sso = SsoFixture.get();
    /**
     * rest is the endpoint passed to the OAuth flows. sso.endpoint is the one that makes
     * CompositeTokenService choose SAML instead.
     */
    private final SsoEndpoint rest = new SsoEndpoint(sso.server.host(), sso.server.port(),
            sso.server.tlsCertificate(), true);
    private final OAuth2TokenService service = new OAuth2TokenService(
            new GenericRequestSecurityContextProvider<Object>(), CLIENT_ID, CLIENT_SECRET);

    @BeforeAll
    static void trustServer() {
        SsoFixture.trustServerByDefault();
    }

    @Test
    void solutionTokenIsCachedAndSentAsBearer() {
        OAuthToken token = service.acquireSolutionToken(TENANT, rest);
        // A second request for the same tenant and endpoint returns the identical token instance,
        // not a newly fetched one.
        assertSame(token, service.acquireSolutionToken(TENANT, rest));
        assertEquals(CLIENT_ID, token.getClientId());
        assertEquals("SERVICE", token.getSuiteToken().getPrincipalType());
        assertEquals("Bearer " + token.getAccessToken(),
                header(service.localSolutionAuthentication(new Tenant(TENANT), rest)));
    }

    @Test
    void userTokenByPasswordIsRenewedAndDescribed() {
        TokenHolder holder = service.acquireUserToken(TENANT, USER, USER_PASSWORD, rest);
        OAuthToken token = holder.getToken();
        assertEquals(USER, service.getPrincipal(holder));
        assertEquals(token.getAccessToken(), service.serializeToken(holder));
        // The suite token's expiry is in seconds, while getExpirationTime gives a Date in
        // milliseconds, hence the factor of 1000.
        assertEquals(token.getSuiteToken().getExpires() * 1000, service.getExpirationTime(holder).getTime());

        // Renewal keeps the subject and the USER principal type.
        OAuthToken renewed = service.renewHoKToken(holder, rest);
        assertEquals(token.getSubject(), renewed.getSubject());
        assertEquals("USER", renewed.getSuiteToken().getPrincipalType());

        // A wrong password surfaces as BadCredentialsException, not as a null holder.
        assertThrows(BadCredentialsException.class, () -> service.acquireUserToken(TENANT, USER, "wrong", rest));
    }

    @Test
    void propagationExchangesOnlyTokensOfOtherClients() {
        // A token issued to client "portal" is exchanged before it is sent. The bearer value names
        // CLIENT_ID but keeps the original subject.
        OAuthToken portals = token(mint("portal"));
        OAuthToken sent = token(header(service.propagatingAuthenticationWithDelegationFor(
                new TokenHolder(new Tenant(TENANT), portals), null, rest)).substring("Bearer ".length()));
        assertEquals(CLIENT_ID, sent.getClientId());
        assertEquals(portals.getSubject(), sent.getSubject());

        // A token already issued to CLIENT_ID is sent unchanged as the bearer value.
        OAuthToken own = token(mint(CLIENT_ID));
        assertEquals("Bearer " + own.getAccessToken(), header(service.propagatingAuthenticationWithDelegationFor(
                new TokenHolder(new Tenant(TENANT), own), null, rest)));

        // This token is signed with the solution's key instead of the server's, and renewHoKToken
        // refuses it.
        OAuthToken forged = token(OAuthRoute.sign(OAuthRoute.claims(sso.server, TENANT, "user", TENANT, "portal",
                "USER", 500), sso.solutionKeys.getPrivate()));
        assertThrows(BadCredentialsException.class, () -> service.renewHoKToken(forged, TENANT, rest));
    }

    @Test
    @SuppressWarnings({ "unchecked", "rawtypes" })
    void compositePicksByEndpointAndToken() {
        SamlTokenService saml = new SamlTokenService(new GenericRequestSecurityContextProvider<Object>());
        saml.setSolutionUserCertificateHandle(sso.solutionHandle);
        // saml is both a member of the list and the second argument.
        CompositeTokenService composite = new CompositeTokenService(
                Arrays.<TokenService<Object>> asList((TokenService) saml, (TokenService) service), saml);

        // rest yields an OAuth token and a bearer authentication, while sso.endpoint yields a
        // SamlToken and a BaseSsoAuthentication.
        TokenHolder oauth = composite.acquireUserToken(TENANT, USER, USER_PASSWORD, rest);
        assertEquals(oauth.<OAuthToken> getToken().getAccessToken(), composite.serializeToken(oauth));
        assertTrue(composite.localSolutionAuthentication(new Tenant(TENANT), rest)
                instanceof OAuth2AccessTokenAuthentication);

        TokenHolder samlHolder = composite.acquireUserToken(TENANT, USER, USER_PASSWORD, sso.endpoint);
        assertTrue(samlHolder.getToken() instanceof SamlToken);
        assertEquals(USER, composite.getPrincipal(samlHolder));
        assertTrue(composite.localSolutionAuthentication(new Tenant(TENANT), sso.endpoint)
                instanceof BaseSsoAuthentication);
    }

    /** A user's access token, valid for 500 s, issued by the stand-in to {@code clientId}. */
    private static String mint(String clientId) {
        SsoStubServer server = sso.server;
        return OAuthRoute.sign(OAuthRoute.claims(server, TENANT, "user", TENANT, clientId, "USER", 500),
                server.signingKeys().getPrivate());
    }

    private static OAuthToken token(String jwt) {
        // The JWT is parsed as a token of TENANT.
        return new OAuth2TokenExtractor().extractToken(jwt, TENANT);
    }

    private static String header(Authentication authentication) {
        HttpHeaders headers = new HttpHeaders();
        // The URI and GET method are fixed and the body is null. The header name comes from the
        // authentication itself, so the helper works for both SAML and OAuth authentications.
        authentication.postProcessRequest(URI.create("https://127.0.0.1/api"), "GET", headers, null);
        return headers.getFirst(authentication.getAuthorizationHeaderName());
    }
}
