/*
 * Runs SamlTokenService against the stub SSO server for solution, user, act-as, renewed and
 * delegated tokens, and provides the static helpers that STSAdapterImplTest reuses. Each test
 * instance builds its own service with the fixture's solution certificate handle, and every call
 * names the fixture tenant and endpoint. The @BeforeAll hook registers a second solution,
 * DELEGATE, on the shared server so that delegation can be requested. assertActAs sets out the
 * shape of every user token issued through the solution. token() creates tokens signed by any key
 * with any validity window, so the tests can produce foreign or expired tokens.
 */
package com.vmware.vcac.authentication.sts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcac.authentication.context.Tenant;
import com.vmware.vcac.authentication.http.context.GenericRequestSecurityContextProvider;
import com.vmware.vcac.authentication.sso.client.BaseSsoAuthentication;
import com.vmware.vcac.platform.security.scope.TokenHolder;
import com.vmware.vcac.platform.security.support.WebssoUrlConstants;
import com.vmware.vcac.stub.sso.SamlAssertion;
import com.vmware.vcac.stub.sso.SsoStubServer;
import com.vmware.vcac.stub.sso.StubCertificates;
import com.vmware.vcac.test.SsoFixture;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SamlTokenServiceTest {

    /**
     * The delegate's certificate comes from a new key pair made when the class loads, and the stub
     * server learns of it only through registerDelegate.
     */
    static final String DELEGATE = "delegate-solution";
    static final X509Certificate DELEGATE_CERTIFICATE = StubCertificates.selfSigned(StubCertificates.newKeyPair(),
            DELEGATE);

    private static final SsoFixture SSO = SsoFixture.get();

    private final SamlTokenService service = service();

    @BeforeAll
    static void registerDelegate() {
        // This is static so STSAdapterImplTest can call it as well; the delegate is added to the
        // server shared through SsoFixture, so it is visible to both classes.
        SSO.server.addSolution(SsoFixture.TENANT, DELEGATE, DELEGATE_CERTIFICATE);
    }

    private static SamlTokenService service() {
        SamlTokenService service = new SamlTokenService(new GenericRequestSecurityContextProvider<SamlToken>());
        // Without a certificate handle the service has no solution identity to sign requests with;
        // configuredOnlyWithCertificateHandle checks that it then reports itself as unconfigured.
        service.setSolutionUserCertificateHandle(SSO.solutionHandle);
        return service;
    }

    /** Checks what every token the STS issues for the user through the solution carries. */
    static void assertActAs(SamlToken token) {
        assertEquals(new PrincipalId("user", SsoFixture.TENANT), token.getSubject());
        assertEquals(Collections.singletonList(new PrincipalId("users", SsoFixture.TENANT)), token.getGroupList());
        assertEquals(SSO.solutionCertificate, token.getConfirmationCertificate());
        assertEquals(SsoFixture.SOLUTION, token.getDelegationChain().get(0).getSubject().getName());
        assertFalse(token.isSolution());
    }

    @Test
    void solutionTokenIsHeldBySolutionAndKept() {
        SamlToken token = service.acquireSolutionToken(SsoFixture.TENANT, SSO.endpoint);

        assertEquals(new PrincipalId(SsoFixture.SOLUTION, SsoFixture.TENANT), token.getSubject());
        assertEquals("http://schemas.xmlsoap.org/claims/UPN", token.getSubjectNameId().getFormat());
        assertTrue(token.isSolution());
        assertEquals(ConfirmationType.HOLDER_OF_KEY, token.getConfirmationType());
        assertEquals(SSO.solutionCertificate, token.getConfirmationCertificate());
        // The token's lifetime, from start to expiry in milliseconds, must not exceed the stub
        // server's maximum, which is given in seconds and so is multiplied by 1000.
        assertTrue(token.getExpirationTime().getTime() - token.getStartTime().getTime()
                <= SsoStubServer.MAX_TOKEN_LIFETIME_SECONDS * 1000);
        // The second request returns the very same instance, which shows the service keeps the
        // solution token rather than asking the STS each time.
        assertSame(token, service.acquireSolutionToken(SsoFixture.TENANT, SSO.endpoint));
    }

    @Test
    void userTokenByPasswordActsAsUserThroughSolution() throws Exception {
        TokenHolder holder = service.acquireUserToken(SsoFixture.TENANT, SsoFixture.USER, SsoFixture.USER_PASSWORD,
                SSO.endpoint);
        SamlToken token = holder.getToken();

        assertActAs(token);
        assertEquals(SsoFixture.USER, service.getPrincipal(holder));
        assertEquals(token.getExpirationTime(), service.getExpirationTime(holder));
        // A round trip: the serialized token is parsed again, trusting only the server's signing
        // certificate with a tolerance of 0, and must be equal to the original and have the same
        // hash.
        SamlToken parsed = new DefaultTokenFactory().parseToken(service.serializeToken(holder),
                new X509Certificate[] { SSO.server.signingCertificate() }, 0);
        assertEquals(token, parsed);
        assertEquals(token.hashCode(), parsed.hashCode());
    }

    @Test
    void wrongPasswordFailsAuthentication() {
        assertThrows(AuthenticationFailedException.class,
                () -> service.acquireUserToken(SsoFixture.TENANT, SsoFixture.USER, "wrong", SSO.endpoint));
    }

    @Test
    void actAsTokenFromBearerTokenIsRenewed() {
        // The bearer token comes from the adapter because the service is only given an existing
        // token to exchange for act-as.
        SamlToken bearer = adapter().acquireToken(SsoFixture.USER, SsoFixture.USER_PASSWORD);
        SamlToken actAs = service.acquireActAsToken(bearer, SsoFixture.TENANT, SSO.endpoint);
        assertActAs(actAs);

        SamlToken renewed = service.renewHoKToken(new TokenHolder(new Tenant(SsoFixture.TENANT), actAs), SSO.endpoint);
        assertActAs(renewed);
        assertFalse(renewed.equals(actAs));
        // The renewed token must expire no earlier than the old one.
        assertFalse(renewed.getExpirationTime().before(actAs.getExpirationTime()));
    }

    @Test
    void actAsRefusedForTokenSignedByAnotherKey() throws Exception {
        KeyPair other = StubCertificates.newKeyPair();
        long now = System.currentTimeMillis();
        // Signed by a key the STS does not trust, valid for 60,000 ms from now and bound to no
        // holder certificate; parsing succeeds only because token() trusts the signer's own
        // certificate.
        SamlToken foreign = token(other, StubCertificates.selfSigned(other, "other"), now, now + 60_000, null);

        STSAdapterException e = assertThrows(STSAdapterException.class,
                () -> service.acquireActAsToken(foreign, SsoFixture.TENANT, SSO.endpoint));
        assertTrue(e.getCause() instanceof TokenRequestRejectedException);
    }

    @Test
    void delegateTokenIsHeldByTheDelegate() {
        // The cast is needed to read the delegate token, which the plain return type does not
        // expose.
        BaseSsoAuthentication authentication = (BaseSsoAuthentication) service
                .localSolutionAuthenticationWithDelegationFor(new Tenant(SsoFixture.TENANT), DELEGATE, SSO.endpoint);
        SamlToken delegated = authentication.getDelegateToken();

        assertEquals(new PrincipalId(SsoFixture.SOLUTION, SsoFixture.TENANT), delegated.getSubject());
        assertEquals(DELEGATE, delegated.getDelegationChain().get(0).getSubject().getName());
        assertEquals(DELEGATE_CERTIFICATE, delegated.getConfirmationCertificate());
        // Reading it again returns the same instance, so the delegate token is kept by the
        // authentication object.
        assertSame(delegated, authentication.getDelegateToken());
        // Without delegation, the local solution authentication carries no delegate token.
        assertNull(((BaseSsoAuthentication) service.localSolutionAuthentication(new Tenant(SsoFixture.TENANT),
                SSO.endpoint)).getDelegateToken());
    }

    @Test
    void configuredOnlyWithCertificateHandle() {
        assertTrue(service.isConfigured());
        assertFalse(new SamlTokenService(null).isConfigured());
    }

    /** A user token signed by {@code signer}, read trusting {@code certificate} and any window. */
    static SamlToken token(KeyPair signer, X509Certificate certificate, long notBefore, long notOnOrAfter,
            X509Certificate holder) throws Exception {
        // The issuer is the stub server's metadata URL for the tenant, and the notBefore and
        // notOnOrAfter times become the assertion's validity window.
        String xml = new SamlAssertion(SsoFixture.USER, Collections.singletonList(SsoFixture.USER_GROUP), false, holder)
                .sign(SSO.server.metadataUrl(SsoFixture.TENANT), new Date(notBefore), new Date(notOnOrAfter),
                        signer.getPrivate());
        // The third argument, 86400, is the clock tolerance in seconds (one day); it lets the
        // refusal test's token, which expired an hour earlier, be parsed at all.
        return new DefaultTokenFactory().parseToken(xml, new X509Certificate[] { certificate }, 86400);
    }

    static STSAdapterImpl adapter() {
        // The STS URL is built from the stub server's host and port plus the tenant, and the
        // stub's TLS certificate is the one the adapter trusts.
        return new STSAdapterImpl(WebssoUrlConstants.buildStsURL(SSO.server.host(), SSO.server.port(),
                SsoFixture.TENANT), SsoFixture.TENANT, SSO.server.tlsCertificate());
    }
}
