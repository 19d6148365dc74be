package com.vmware.vcac.authentication.http.context;

/**
 * Implementation with no special logic.
 *
 */
public class SimpleTenantProviderImpl implements CafeTenantProvider {

  @Override
  public String getTenantId(String tenant) {
    return tenant;
  }

}
