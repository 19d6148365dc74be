/*
 * Authenticates requests whose bearer token arrives wrapped in an
 * OAuth2RequestAuthenticationToken. It validates the token with OAuthUtils and returns an
 * OAuthAuthorizedToken holding the validated token, a RequestSecurityContext and the mapped
 * authorities. afterPropertiesSet must run first: it picks the security context creator, falling
 * back to a default OAuthRequestSecurityContextCreator, and derives the SSO URI used to configure
 * OAuthUtils. authenticate then turns the raw token into an OAuthToken, asks the creator for a
 * context, tags it with the enabled features and maps its authorities. If no SSO URI was derived,
 * every unauthenticated request is rejected.
 */
package com.vmware.vcac.authentication.http.spring.oauth2;

import com.vmware.horizon.common.api.token.SuiteToken;
import com.vmware.vcac.authentication.context.AuthoritiesContext;
import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.http.context.CafeAuthoritiesProvider;
import com.vmware.vcac.authentication.http.context.RequestSecurityContextCreator;
import com.vmware.vcac.authentication.http.spring.BaseSamlAuthenticationProvider;
import com.vmware.vcac.authentication.oauth.support.OAuthUtils;
import com.vmware.vcac.authentication.sts.SsoEndpoint;
import com.vmware.vcac.platform.metrics.MetricsLogger;
import com.vmware.vcac.platform.metrics.Timer;
import com.vmware.vcac.platform.rest.data.PrincipalId;
import com.vmware.vcac.platform.security.support.WebssoUrlConstants;
import com.vmware.vcac.platform.service.config.ConfigurationData;

import java.net.URI;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;

/**
 * Authenticate a request carrying a bearer token issued with some OAuth2.0 Authorization server (i.e. VIDM).
 */
public class OAuthAuthenticationProvider extends BaseSamlAuthenticationProvider {
   /**
    * Set through setSecurityContextCreator or, when still null, built in afterPropertiesSet;
    * authenticate dereferences it without a null check, so it must be set before the first
    * request.
    */
   private RequestSecurityContextCreator<OAuthToken> securityContextCreator;

   // Could be provided before afterPropertiesSet() of this class is called:
   // either the authoritiesProvider or the securityContextCreator

   @Autowired(required = false)
   private CafeAuthoritiesProvider authoritiesProvider;

   /**
    * When present, its SSO host takes precedence over ssoEndpoint for building ssoUri.
    */
   @Autowired(required=false)
   private ConfigurationData configurationData;

   private SsoEndpoint ssoEndpoint;
   /**
    * Null until afterPropertiesSet derives it; toOAuthToken only checks it for null, while the URI
    * string itself is handed to OAuthUtils.setupConfiguration.
    */
   private URI ssoUri;
   private final Timer oAuthAuthenticationProviderTimer = Timer.timer(OAuthAuthenticationProvider.class.getName());

   @Override
   public Authentication authenticate(Authentication authentication) throws AuthenticationException {
      // Stopped in the finally block so the duration is recorded for rejected tokens and thrown
      // exceptions too.
      Timer.Context authenticateContext = oAuthAuthenticationProviderTimer.time(
            MetricsLogger.mp("method", "authenticate"));
      try {
         // Tokens already authenticated are returned unchanged, skipping validation and context
         // building.
         if (authentication.isAuthenticated()) {
            return authentication;
         }

         // The principal of an unauthenticated token is the raw bearer string; the tenant cast on
         // the next line relies on supports having limited input to
         // OAuth2RequestAuthenticationToken.
         String accessToken = (String) authentication.getPrincipal();
         String tenant = ((OAuth2RequestAuthenticationToken) authentication).getTenant();

         OAuthToken token = toOAuthToken(accessToken);

         RequestSecurityContext securityContext = buildSecurityContext(authentication, token, tenant);
         securityContext.setEnabledFeatures(getFeatures());

         logger.debug("Security context successfully built for '{}'.", token.getSubject().asString());

         Collection<? extends GrantedAuthority> authorities = mapAuthorities(securityContext);
         return new OAuthAuthorizedToken(token, securityContext, authorities);
      } finally {
         authenticateContext.stop();
      }
   }

   @Override
   public boolean supports(Class<?> authentication) {
      return (OAuth2RequestAuthenticationToken.class.isAssignableFrom(authentication));
   }

   /**
    * Protected so subclasses can replace how the context is produced while keeping the rest of
    * authenticate.
    */
   protected RequestSecurityContext buildSecurityContext(Authentication authentication, OAuthToken token, String tenant) {
      return securityContextCreator.buildSecurityContext(authentication, token, tenant);
   }

   private OAuthToken toOAuthToken(String accessToken) {
      SuiteToken suiteToken;

      // Without an SSO URI, afterPropertiesSet never configured OAuthUtils, so the token is
      // refused with BadCredentialsException rather than passed on unchecked.
      if (ssoUri != null) {
         suiteToken = OAuthUtils.validateToken(accessToken);
      } else {
         logger.warn("Unable to validate the access token without a valid SSO URL!");
         throw new BadCredentialsException("Access token cannot be validated without a valid SSO URL.");
      }

      return new OAuthToken(suiteToken, accessToken);
   }

   public void setSecurityContextCreator(OAuthRequestSecurityContextCreator securityContextCreator) {
      this.securityContextCreator = securityContextCreator;
   }

   public void setAuthoritiesProvider(CafeAuthoritiesProvider authoritiesProvider) {
      this.authoritiesProvider = authoritiesProvider;
   }

   public void setSsoEndpoint(SsoEndpoint ssoEndpoint) {
      this.ssoEndpoint = ssoEndpoint;
   }

   @Override
   public void afterPropertiesSet() throws Exception {
      super.afterPropertiesSet();

      // An injected creator wins; otherwise a default one is built from the authorities provider
      // (the empty NullAuthoritiesProvider if none was set) and the base class collaborators.
      if (null == securityContextCreator) {
         if (null == authoritiesProvider) {
            authoritiesProvider = new NullAuthoritiesProvider();
         }

         securityContextCreator = new OAuthRequestSecurityContextCreator(authoritiesProvider, getGroupsProvider(),
               getTenantProvider(), getRequestSecurityContextCache(), getTaskExecutor());
      }

      // configurationData is checked before ssoEndpoint; if neither is available, ssoUri stays
      // null and OAuthUtils is left unconfigured.
      if (configurationData != null) {
         String ssoHost = configurationData.getSsoHost();
         ssoUri = WebssoUrlConstants.horizonSsoURLBuilder(ssoHost, null).build().toUri();
      } else if (ssoEndpoint != null) {
         ssoUri = WebssoUrlConstants.horizonSsoURLBuilder(ssoEndpoint.host, ssoEndpoint.port, null).build().toUri();
      }

      if (ssoUri != null) {
         OAuthUtils.setupConfiguration(ssoUri.toString());
      }
   }

   /**
    * Returns the empty context for any tenant and principals, so users get no authorities from
    * this provider.
    */
   private static class NullAuthoritiesProvider implements CafeAuthoritiesProvider {
      @Override
      public AuthoritiesContext findUserAuthorites(String tenant, Collection<PrincipalId> principalIds) {
         return AuthoritiesContext.EMPTY_CONTEXT;
      }
   }
}
