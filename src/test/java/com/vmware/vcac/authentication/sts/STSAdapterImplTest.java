/*
 * Runs the STS adapter against the stub SSO server from the shared fixture, covering the main
 * flows: a solution token from a certificate, a bearer token exchanged for an act-as token and
 * then renewed, a holder-of-key token that is then delegated, and refusals. Every test uses a
 * fresh adapter built by SamlTokenServiceTest.adapter(). The delegated-token test depends on the
 * delegate solution being registered on the stub server first, which the @BeforeAll hook does. The
 * refusal test requires each STS rejection to come back as an STSAdapterException that wraps the
 * library's TokenRequestRejectedException.
 */
package com.vmware.vcac.authentication.sts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcac.stub.sso.StubCertificates;
import com.vmware.vcac.test.SsoFixture;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

import java.security.KeyPair;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class STSAdapterImplTest {

    private static final SsoFixture SSO = SsoFixture.get();

    /**
     * Points at the stub server's STS URL for the fixture tenant and trusts the stub's TLS
     * certificate, so no real network configuration is involved.
     */
    private final STSAdapterImpl adapter = SamlTokenServiceTest.adapter();

    @BeforeAll
    static void registerDelegate() {
        // Without this the STS would not know DELEGATE, and the delegation request in
        // holderOfKeyTokenByPasswordDelegated would be refused.
        SamlTokenServiceTest.registerDelegate();
    }

    @Test
    void solutionTokenByCertificate() {
        SamlToken token = adapter.acquireSolutionToken(SSO.solutionHandle);

        assertEquals(new PrincipalId(SsoFixture.SOLUTION, SsoFixture.TENANT), token.getSubject());
        assertTrue(token.isSolution());
        assertEquals(SSO.solutionCertificate, token.getConfirmationCertificate());
    }

    @Test
    void bearerTokenExchangedForActAsTokenAndRenewed() {
        SamlToken bearer = adapter.acquireToken(SsoFixture.USER, SsoFixture.USER_PASSWORD);
        assertEquals(ConfirmationType.BEARER, bearer.getConfirmationType());
        assertNull(bearer.getConfirmationCertificate());
        assertTrue(bearer.getDelegationChain().isEmpty());

        // The act-as exchange is confirmed by the solution's key, so the resulting token carries
        // the solution certificate even though the bearer token had none.
        SamlToken actAs = adapter.acquireActAsToken(bearer, SSO.solutionHandle);
        SamlTokenServiceTest.assertActAs(actAs);
        SamlToken renewed = adapter.renewHoKToken(actAs, SSO.solutionHandle);
        SamlTokenServiceTest.assertActAs(renewed);
        // The renewed token may start at the same instant as the old one but must never start
        // earlier, and it must still be a distinct token.
        assertTrue(!renewed.getStartTime().before(actAs.getStartTime()) && !renewed.equals(actAs));
    }

    @Test
    void holderOfKeyTokenByPasswordDelegated() {
        SamlToken hok = adapter.acquireHokToken(SsoFixture.USER, SsoFixture.USER_PASSWORD, SSO.solutionHandle);
        assertEquals(new PrincipalId("user", SsoFixture.TENANT), hok.getSubject());
        assertEquals(SSO.solutionCertificate, hok.getConfirmationCertificate());
        assertTrue(hok.getDelegationChain().isEmpty());

        // The requested lifetime is 600, and delegation is asked for on behalf of DELEGATE; the
        // delegated token keeps the user as subject but is confirmed by the delegate's
        // certificate.
        SamlToken delegated = adapter.acquireDelegateToken(hok, SSO.solutionHandle, new TokenSpec.Builder(600)
                .delegationSpec(new TokenSpec.DelegationSpec(true, SamlTokenServiceTest.DELEGATE)).createTokenSpec());
        assertEquals(hok.getSubject(), delegated.getSubject());
        assertEquals(SamlTokenServiceTest.DELEGATE, delegated.getDelegationChain().get(0).getSubject().getName());
        assertEquals(SamlTokenServiceTest.DELEGATE_CERTIFICATE, delegated.getConfirmationCertificate());
    }

    @Test
    void wrongPasswordFailsAuthentication() {
        // A bad password through the holder-of-key path fails with AuthenticationFailedException,
        // whereas acquireToken in the refusal test below reports the same bad password as a
        // wrapped STS rejection.
        assertThrows(AuthenticationFailedException.class,
                () -> adapter.acquireHokToken(SsoFixture.USER, "wrong", SSO.solutionHandle));
    }

    @Test
    void refusalsMapToAdapterException() throws Exception {
        // a solution the STS does not know
        KeyPair keys = StubCertificates.newKeyPair();
        // The key store holds a fresh self-signed certificate that was never registered on the
        // stub server, so the STS does not recognise the solution.
        assertRejected(() -> adapter.acquireSolutionToken(
                SsoFixture.keyStore("unknown", keys, StubCertificates.selfSigned(keys, "unknown"))));
        // a wrong password
        assertRejected(() -> adapter.acquireToken(SsoFixture.USER, "wrong"));
        // a token that is not renewable
        SamlToken solution = adapter.acquireSolutionToken(SSO.solutionHandle);
        // A solution token obtained by certificate is used here as an example of a token the STS
        // will not renew.
        assertRejected(() -> adapter.renewHoKToken(solution, SSO.solutionHandle));
        // an expired token
        long now = System.currentTimeMillis();
        // The token is signed with the server's own signing key, so expiry is the only reason for
        // refusal: its window ran from 7,200,000 ms (two hours) to 3,600,000 ms (one hour) before
        // now.
        SamlToken expired = SamlTokenServiceTest.token(SSO.server.signingKeys(), SSO.server.signingCertificate(),
                now - 7_200_000, now - 3_600_000, SSO.solutionCertificate);
        assertRejected(() -> adapter.renewHoKToken(expired, SSO.solutionHandle));
    }

    /**
     * Fails unless the call throws STSAdapterException and its cause is
     * TokenRequestRejectedException; on failure e::toString puts the actual exception into the
     * message.
     */
    private static void assertRejected(Runnable call) {
        STSAdapterException e = assertThrows(STSAdapterException.class, call::run);
        assertTrue(e.getCause() instanceof TokenRequestRejectedException, e::toString);
    }
}
