/*
 * Answers whether access came from the given source, judged from a Spring Authentication or an
 * already built RequestSecurityContext.
 */
package com.vmware.vcac.authentication.http.context;

import com.vmware.vcac.authentication.context.RequestSecurityContext;

import org.springframework.security.core.Authentication;

public interface TokenDelegationEvaluator {

  boolean isAccessedFrom(String from, Authentication authentication);

  boolean isAccessedFrom(String from, RequestSecurityContext securityContext);

}
