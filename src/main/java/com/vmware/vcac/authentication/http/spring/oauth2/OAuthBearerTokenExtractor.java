package com.vmware.vcac.authentication.http.spring.oauth2;

import com.vmware.horizon.common.api.token.JWTException;
import com.vmware.horizon.common.api.token.SuiteToken;
import com.vmware.vcac.platform.security.support.WebssoUrlConstants;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.provider.authentication.BearerTokenExtractor;

/**
 * Extracts an OAuth authentication from a HTTP request. Authentication becomes unauthenticated
 * and can later be used to obtain authorized authentication once authenticate method of the
 * corresponding {@link org.springframework.security.authentication.AuthenticationProvider} is
 * called.
 */
public class OAuthBearerTokenExtractor extends BearerTokenExtractor {

   public static final Logger logger = LoggerFactory.getLogger(OAuthBearerTokenExtractor.class);

   @Override
   public Authentication extract(HttpServletRequest request) {
      // Null means the request carries no bearer token, and this extractor then yields no
      // authentication.
      String tokenValue = extractToken(request);
      if (tokenValue != null) {
         // A token that is not a JWT is ignored instead of raising an exception.
         try {
            // Called only as a format check; the split parts are discarded.
            SuiteToken.splitToken(tokenValue);
         } catch (JWTException e) {
            logger.debug("Unable to extract OAuth2 token - not a JWT token.");
            return null;
         }

         // The tenant is read from the current request context at extraction time and travels with
         // the unauthenticated token.
         return new OAuth2RequestAuthenticationToken(tokenValue, WebssoUrlConstants.getCurrentTenant());
      }

      return null;
   }

}
