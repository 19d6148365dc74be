package com.vmware.vcac.authentication.http.context;

import com.vmware.vcac.platform.rest.data.PrincipalId;
import com.vmware.vcac.platform.rest.data.tenant.MembershipContext;

import java.util.Collection;

public interface CafeMembershipProvider extends CafeGroupsProvider {

  /**
   * Finds tenants and subtenants which could be accessed by the principal.
   * 
   * @param tenant
   *          Scope of the query.
   * @param sec
   *          The user security context - primary user id and user groups.
   * @param user
   *          The primary user id.
   * @return Collection of available groups and subtenants.
   */
  MembershipContext findPrincipalsMembership(String tenant, Collection<PrincipalId> sec, PrincipalId user);

  PrincipalSecurityContext findPrincipalSecurityContext(String tenant, Collection<PrincipalId> sec, PrincipalId user);

  
  PrincipalSecurityContext findPrincipalSecurityContext(String tenant);
  
  /**
   * Possible authority types.
   */
   enum AuthoritiesType {
    PERMISSION,

    ROLE;
  }
}
