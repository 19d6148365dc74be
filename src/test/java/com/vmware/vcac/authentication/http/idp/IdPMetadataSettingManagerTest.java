/*
 * Runs IdPMetadataSettingManager against the shared fixture's stub SSO server, through a retriever
 * subclass that counts its calls. The tests check that a tenant's IdP configuration is built once
 * from the server's metadata, cached, and rebuilt only after tenantRemoved, and that an unknown
 * tenant fails. They also check that the retrieved signing certificate accepts SAML tokens signed
 * with the server's key and rejects tokens signed with another key or already expired.
 */
package com.vmware.vcac.authentication.http.idp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.identity.websso.client.MetadataSettings;
import com.vmware.vcac.stub.sso.SamlAssertion;
import com.vmware.vcac.stub.sso.StubCertificates;
import com.vmware.vcac.test.SsoFixture;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.net.URI;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

class IdPMetadataSettingManagerTest {

  private static final SsoFixture SSO = SsoFixture.get();

  /** The caller's part: where its SSO server is and which TLS certificate it presents. */
  private static final class Retriever extends AbstractIdpMetadataSettingRetriever {
    /**
     * Counts retrievals, so the tests can tell a cached configuration from a freshly built one.
     */
    int calls;

    @Override
    public IDPConfiguration getIdPConfiguration(String tenant) {
      calls++;
      // Points the shared retrieval logic at the stub server over https and passes the TLS
      // certificate that server presents.
      return doGetIdPConfiguration(tenant, URI.create("https://" + SSO.server.hostAndPort()),
              SSO.server.tlsCertificate());
    }
  }

  private final Retriever retriever = new Retriever();
  /**
   * JUnit creates a new test instance per test method, so the call count and the manager's cache
   * start empty in each test.
   */
  private final IdPMetadataSettingManager manager = new IdPMetadataSettingManager(new MetadataSettings(), retriever);

  @Test
  void configurationRetrievedOnceThenAgainAfterTenantRemoved() {
    IDPConfiguration idp = manager.getOrCreateIdPConfigurationIfNeeded(SsoFixture.TENANT);

    // The entity id is the tenant's metadata URL, the alias is the tenant name and the signing
    // certificate is the server's.
    assertEquals(SSO.server.metadataUrl(SsoFixture.TENANT), idp.getEntityID());
    assertEquals(SsoFixture.TENANT, idp.getAlias());
    assertEquals(SSO.server.signingCertificate(), idp.getSigningCertificate());
    assertEquals(1, idp.getSingleSignOnServices().size());
    // The second lookup returns the same instance while the count stays at 1, which shows the
    // cache was hit.
    assertSame(idp, manager.getOrCreateIdPConfigurationIfNeeded(SsoFixture.TENANT));
    assertEquals(1, retriever.calls);

    // After removal, the next lookup calls the retriever again and yields a new instance.
    manager.tenantRemoved(SsoFixture.TENANT);
    assertNotSame(idp, manager.getOrCreateIdPConfigurationIfNeeded(SsoFixture.TENANT));
    assertEquals(2, retriever.calls);
  }

  @Test
  void unknownTenantFails() {
    // A tenant the stub server does not know makes retrieval fail with IllegalStateException.
    assertThrows(IllegalStateException.class, () -> manager.getOrCreateIdPConfigurationIfNeeded("nowhere"));
  }

  @Test
  void signingCertificateRefusesForeignAndExpiredTokens() throws Exception {
    // The only trusted certificate is the one from the retrieved configuration, so an accepted
    // token proves it matches the server's signing key.
    X509Certificate[] trusted = { manager.getOrCreateIdPConfigurationIfNeeded(SsoFixture.TENANT).getSigningCertificate() };
    KeyPair other = StubCertificates.newKeyPair();
    long now = System.currentTimeMillis();
    DefaultTokenFactory factory = new DefaultTokenFactory();

    // Server key and a window from now to one minute later: the token parses, and its subject is
    // the fixture user.
    assertEquals(SsoFixture.USER, factory.parseToken(token(SSO.server.signingKeys().getPrivate(), now, now + 60_000),
            trusted, 0).getSubjectNameId().getValue());
    // Same window but a freshly generated key: the signature check fails.
    assertThrows(InvalidTokenException.class,
        () -> factory.parseToken(token(other.getPrivate(), now, now + 60_000), trusted, 0));
    // Right key, but the window ran from two minutes ago to one minute ago, so the token has
    // expired.
    assertThrows(InvalidTokenException.class,
        () -> factory.parseToken(token(SSO.server.signingKeys().getPrivate(), now - 120_000, now - 60_000), trusted, 0));
  }

  /**
   * Signs an assertion for the fixture user with no groups, passing the tenant's metadata URL and
   * a validity window given in epoch milliseconds.
   */
  private static String token(PrivateKey signer, long notBefore, long notOnOrAfter) {
    return new SamlAssertion(SsoFixture.USER, Collections.<String>emptyList(), false, null)
        .sign(SSO.server.metadataUrl(SsoFixture.TENANT), new Date(notBefore), new Date(notOnOrAfter), signer);
  }
}
