package com.vmware.vcac.authentication.http.context;

import com.vmware.vcac.authentication.context.Subtenant;
import com.vmware.vcac.platform.rest.data.PrincipalId;

import java.util.Collection;

public interface CafeGroupsProvider {

  /**
   * Finds the custom groups of the given principals in the tenant.
   * 
   * @param tenant Tenant id.
   * @param sec The user security context - primary user id and user groups.
   * @return Collection of found groups.
   */
  Collection<PrincipalId> findCustomGroups(String tenant, Collection<PrincipalId> sec);
  
  Collection<Subtenant> findSubtenants(String tenant, Collection<PrincipalId> sec);
}
