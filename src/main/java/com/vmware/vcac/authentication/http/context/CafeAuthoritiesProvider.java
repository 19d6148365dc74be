package com.vmware.vcac.authentication.http.context;

import com.vmware.vcac.authentication.context.AuthoritiesContext;
import com.vmware.vcac.platform.rest.data.PrincipalId;

import java.util.Collection;

/**
 * Interface that could be implemented in order to provide CAFE authorization context - 
 * user permissions and roles.
 *
 */
public interface CafeAuthoritiesProvider {

  /**
   * Finds user authorities or user authorites context instance
   * 
   * @param tenant - given tenant
   * @param sec - user groups
   * @return Authorization context
   */
   AuthoritiesContext findUserAuthorites(String tenant, Collection<PrincipalId> sec);

  /**
   * Possible authority types.
   */
   enum AuthoritiesType {
    PERMISSION,

    ROLE;
  }
}
