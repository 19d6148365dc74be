/*
 * Contract for turning an authenticated request's token and target tenant into its
 * RequestSecurityContext.
 */
package com.vmware.vcac.authentication.http.context;

import com.vmware.vcac.authentication.context.RequestSecurityContext;

import org.springframework.security.core.Authentication;

public interface RequestSecurityContextCreator<T> {

  RequestSecurityContext buildSecurityContext(Authentication authentication, T token, String tenant);
  
}
