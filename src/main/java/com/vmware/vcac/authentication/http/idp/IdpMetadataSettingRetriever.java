/*
 * Supplies the IdP configuration for a tenant URL when none is stored yet.
 */
package com.vmware.vcac.authentication.http.idp;

import com.vmware.identity.websso.client.IDPConfiguration;

/**
 * Retrieves IdP configuration
 */
public interface IdpMetadataSettingRetriever {
  IDPConfiguration getIdPConfiguration(String tenantUrl);
}
