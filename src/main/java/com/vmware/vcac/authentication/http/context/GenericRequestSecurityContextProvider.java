/*
 * Reads the current request's security data from the Spring SecurityContextHolder on each call.
 * Only an AbstractTokenAuthenticationToken is recognized; with any other or no authentication,
 * currentSecurityContext and getCredentials return null, while getPrincipalId and getTenantId
 * throw ForbiddenAccessException.
 */
package com.vmware.vcac.authentication.http.context;

import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.context.RequestSecurityContextProvider;
import com.vmware.vcac.authentication.http.spring.AbstractTokenAuthenticationToken;
import com.vmware.vcac.platform.security.ForbiddenAccessException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class GenericRequestSecurityContextProvider<T> //
  implements RequestSecurityContextProvider<T> {
  private static final Logger logger = //
    LoggerFactory.getLogger(GenericRequestSecurityContextProvider.class);

  /**
   * Returns {@code null} if SecurityContext does not contain an
   * {@code AbstractTokenAuthenticationToken} instance.
   */
  @Override
  public RequestSecurityContext currentSecurityContext() {
    AbstractTokenAuthenticationToken<T> vcTokenAuthorizedToken = //
      getAuthorizedToken();
    return vcTokenAuthorizedToken != null //
      ? vcTokenAuthorizedToken.getRequestSecurityContext() //
      : null;
  }

  @Override
  public T getCredentials() {
    AbstractTokenAuthenticationToken<T> vcTokenAuthorizedToken = getAuthorizedToken();
    return vcTokenAuthorizedToken != null ? vcTokenAuthorizedToken.getToken() : null;
  }

  public String getPrincipalId() {
    return getCurrentSecurityContext().getCurrentUser().getName();
  }

  public String getTenantId() {
    return getCurrentSecurityContext().getCurrentTenant().getName();
  }

  private AbstractTokenAuthenticationToken<T> getAuthorizedToken() {
    Authentication authentication = //
      SecurityContextHolder.getContext().getAuthentication();
    if (authentication == null) {
      logger.trace("Request was not authenticated");
      return null;
    }
    if (!(authentication instanceof AbstractTokenAuthenticationToken)) {
      logger.trace("Request authentication token is not recognized: {}",
        authentication.getClass());
      return null;
    }
    // The cast is unchecked: T is not verified, so a mismatched type shows up only where
    // getToken's result is used.
    @SuppressWarnings("unchecked")
    AbstractTokenAuthenticationToken<T> vcTokenAuthorizedToken = //
      (AbstractTokenAuthenticationToken<T>) authentication;
    return vcTokenAuthorizedToken;
  }

  private RequestSecurityContext getCurrentSecurityContext() {
    RequestSecurityContext securityContext = currentSecurityContext();
    if (securityContext == null) {
      throw new ForbiddenAccessException();
    }
    return securityContext;
  }
}
