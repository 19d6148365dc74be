/*
 * Keeps IdP configurations per tenant in a MetadataSettings store. The first time a tenant is
 * asked for, a missing configuration is loaded through an IdpMetadataSettingRetriever and added to
 * the store, so later calls reuse it. Both collaborators must be given at construction. Lookup or
 * loading failures reach callers as IllegalStateException, while failures when a tenant is removed
 * are only logged.
 */
package com.vmware.vcac.authentication.http.idp;

import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.identity.websso.client.MetadataSettings;
import com.vmware.identity.websso.client.SingleLogoutService;
import com.vmware.identity.websso.client.SingleSignOnService;
import com.vmware.vim.sso.admin.util.CertificateUtil;

import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class IdPMetadataSettingManager {

  private static final Logger logger = LoggerFactory.getLogger(IdPMetadataSettingManager.class);

  private final MetadataSettings settings;
  private final IdpMetadataSettingRetriever metadataSettingRetriever;

  public IdPMetadataSettingManager(MetadataSettings settings, IdpMetadataSettingRetriever metadataSettingRetriever) {
    Assert.notNull(settings, "MetadataSettings is mandatory.");
    Assert.notNull(metadataSettingRetriever, "IdpMetadataSettingRetriever is mandatory.");

    this.settings = settings;
    this.metadataSettingRetriever = metadataSettingRetriever;
  }

  public IDPConfiguration getOrCreateIdPConfigurationIfNeeded(String tenantUrl) {
    try {
      logger.debug("IdP configuration alias: {}.", tenantUrl);

      // The tenant URL is the alias key into the store; a null result means nothing has been
      // stored for it yet.
      IDPConfiguration idpConfiguration = this.settings.getIDPConfiguration(tenantUrl);
      if (idpConfiguration == null) {
        logger.debug("IdP configuration doesn't exists!");
        idpConfiguration = this.metadataSettingRetriever.getIdPConfiguration(tenantUrl);
        // The guard skips computing the certificate fingerprint and walking the service lists
        // unless debug output will be written.
        if (logger.isDebugEnabled()) {
          logger.debug("Retrieved IdP configuration:");
          logger.debug("\tEntityId: {}", idpConfiguration.getEntityID());
          X509Certificate cert = idpConfiguration.getSigningCertificate();
          logger.debug("\tCertificate: {} ({})", cert.getSubjectDN(), CertificateUtil.calculateFingerprint(cert));
          for (SingleLogoutService sloService : idpConfiguration.getSingleLogoutServices()) {
            logger.debug("\tSLO: {} ({})", sloService.getLocation(), sloService.getBinding());
          }
          for (SingleSignOnService ssoService : idpConfiguration.getSingleSignOnServices()) {
            logger.debug("\tSSO: {} ({})", ssoService.getLocation(), ssoService.getBinding());
          }
        }

        // Storing the retrieved configuration lets the next call for the same alias return it from
        // the first lookup, without calling the retriever.
        this.settings.addIDPConfiguration(idpConfiguration);
      }

      return idpConfiguration;
    } catch (Exception e) {
      throw new IllegalStateException(
              String.format("Failed to create IdP configuration for tenant %s", tenantUrl), e);
    }
  }

  public void tenantRemoved(String tenantName) {
    try {
      // Removal is best effort: a failure is logged as a warning and not rethrown.
      this.settings.removeIDPConfiguration(tenantName);
    } catch (Exception e) {
      logger.warn("Unable to remove IdP configuration from cache", e);
    }
  }
}
