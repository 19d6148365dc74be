/*
 * Authenticates requests whose first Authorization header uses the Bearer scheme. The token is
 * wrapped as a pre-authenticated authentication and passed to the authentication manager. Requests
 * without such a header get a null result instead of an exception.
 */
package com.vmware.vcac.authentication.http.spring;

import com.vmware.vcac.authentication.http.RequestUtils;
import com.vmware.vcac.authentication.http.SamlAuthenticationException;
import com.vmware.vcac.authentication.http.spring.token.TokenPreAuthenticatedAuthentication;
import com.vmware.vcac.platform.util.ArrayUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

public class BearerTokenAuthenticationFilter extends BaseTokenAuthenticationFilter {


  @Override
  protected Authentication attemptAuthentication(HttpServletRequest request,
          HttpServletResponse response) throws AuthenticationException,
          IOException, ServletException {
    String[] headers = RequestUtils.getAuthorizationHeaders(request);
    // With no Authorization header, no authentication is attempted here.
    if (ArrayUtil.isNullOrEmpty(headers)) {
      return null;
    }

    // do not return 401 if we're not using cafetoken based scheme
    if (!isCafeTokenBasedAuthentication(headers)) {
      return null;
    }

    Authentication authResult = null;
    // Only the first header is inspected, both for the scheme and for the token.
    String authHeader = headers[0];
    // Strips the prefix, so "Bearer abc123" yields "abc123"; a header that is exactly the prefix
    // yields an empty token.
    String token = authHeader.substring(BEARER_HEADER_PREFIX.length(),
            authHeader.length());
    Authentication tokenAuthentication= new TokenPreAuthenticatedAuthentication(token);

    try {
      authResult = this.getAuthenticationManager().authenticate(tokenAuthentication);
    } catch(SamlAuthenticationException e) {
      // The cause is kept while the failure becomes a Spring Security BadCredentialsException.
      throw new BadCredentialsException("Unable to authenticate with CafeToken", e);
    }

    return authResult;
  }

  private static final String BEARER_HEADER_PREFIX = "Bearer ";
  private boolean isCafeTokenBasedAuthentication(String[] headers) {
    // The match is case-sensitive and needs exactly one space after "Bearer".
    if (headers[0].startsWith(BEARER_HEADER_PREFIX)) {
      return true;
    }
    return false;
  }

}
