/*
 * Reads the current thread's Spring Security authentication and exposes its SAML request security
 * context and SAML token. Both public lookups go through one private helper that yields null
 * unless the authentication is a SamlAuthorizedToken. getPrincipalId and getTenantId instead
 * require a context and throw ForbiddenAccessException when none is present. The only state is the
 * static logger.
 */
package com.vmware.vcac.authentication.http.context;

import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.context.RequestSecurityContextProvider;
import com.vmware.vcac.authentication.http.spring.SamlAuthorizedToken;
import com.vmware.vcac.platform.security.ForbiddenAccessException;
import com.vmware.vim.sso.client.SamlToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class SamlRequestSecurityContextProvider //
  implements RequestSecurityContextProvider<SamlToken> {

  private static final Logger logger = //
    LoggerFactory.getLogger(SamlRequestSecurityContextProvider.class);

  /**
   * Returns {@code null} if SecurityContext does not contain
   * {@code SamlAuthorizedToken} instance.
   */
  @Override
  public RequestSecurityContext currentSecurityContext() {
    SamlAuthorizedToken samlAuthorizedToken = getSamlAuthorizedToken();
    return samlAuthorizedToken != null ?
      samlAuthorizedToken.getRequestSecurityContext() : null;
  }

  @Override
  public SamlToken getCredentials() {
    SamlAuthorizedToken samlAuthorizedToken = getSamlAuthorizedToken();
		return samlAuthorizedToken != null ? samlAuthorizedToken.getToken() : null;
	}

  private SamlAuthorizedToken getSamlAuthorizedToken() {
    Authentication authentication = //
        SecurityContextHolder.getContext().getAuthentication();
    // A missing authentication is logged at trace and mapped to null, so callers of
    // currentSecurityContext and getCredentials see an unauthenticated request instead of an
    // exception.
    if (authentication == null) {
      logger.trace("Request was not authenticated");
      return null;
    }
    // Any other Authentication implementation is also treated as absent; its class is logged at
    // trace.
    if (!(authentication instanceof SamlAuthorizedToken )) {
      logger.trace("Request authentication token is not recognized: {}",
        authentication.getClass());
      return null;
    }
    return (SamlAuthorizedToken) authentication;
  }
  
  public String getPrincipalId() {
    return getCurrentSecurityContext().getCurrentUser().getName();
  }

  public String getTenantId() {
    return getCurrentSecurityContext().getCurrentTenant().getName();
  }

  /**
   * Turns an absent context into ForbiddenAccessException, so the principal and tenant getters
   * never dereference a null context.
   */
  private RequestSecurityContext getCurrentSecurityContext() {
    RequestSecurityContext securityContext = currentSecurityContext();
    if (securityContext == null) {
      throw new ForbiddenAccessException();
    }
    return securityContext;
  }
}
