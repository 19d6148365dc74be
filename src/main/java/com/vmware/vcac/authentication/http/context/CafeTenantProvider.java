package com.vmware.vcac.authentication.http.context;

public interface CafeTenantProvider {

  /**
   * Resolves the internal tenant id for the requested tenant.
   * 
   * @param tenant The tenant URL parameter value, could be UI id for the tenant. 
   * @return The actual tenant id. It is what depends on the implementation.
   */
  String getTenantId(String tenant);
  
}
