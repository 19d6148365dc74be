/*
 * Turns a SAML token carried by an incoming Spring Security authentication into a
 * SamlAuthorizedToken that holds a request security context and granted authorities. authenticate
 * accepts two token types and returns an already authenticated SamlAuthorizedToken untouched. For
 * any other token it reads the SAML token and tenant, builds the context through
 * securityContextCreator, attaches the enabled features and maps the authorities. When no creator
 * is injected, afterPropertiesSet must run before authenticate, because it builds the default
 * creator from the optional authorities provider and the base class's providers, cache and
 * executor. Subclasses can override buildSecurityContext and adaptTokenIfNeeded to change those
 * two steps.
 */
package com.vmware.vcac.authentication.http.spring;

import com.vmware.vcac.authentication.context.AuthoritiesContext;
import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.http.context.CafeAuthoritiesProvider;
import com.vmware.vcac.authentication.http.context.DefaultRequestSecurityContextCreator;
import com.vmware.vcac.authentication.http.context.RequestSecurityContextCreator;
import com.vmware.vcac.platform.metrics.MetricsLogger;
import com.vmware.vcac.platform.metrics.Timer;
import com.vmware.vcac.platform.rest.data.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;

import java.util.Collection;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;

public class SamlAuthenticationProvider
        extends BaseSamlAuthenticationProvider
        implements AuthenticationProvider, InitializingBean {

    /**
     * Stays null until setSecurityContextCreator is called or afterPropertiesSet supplies the
     * default, and buildSecurityContext dereferences it.
     */
    private RequestSecurityContextCreator<SamlToken> securityContextCreator;
    /**
     * Optional: if it is neither autowired nor set, afterPropertiesSet puts
     * NullAuthoritiesProvider here, but only when it also builds the default creator.
     */
    @Autowired(required = false)
    private CafeAuthoritiesProvider authoritiesProvider;
    private final Timer samlAuthenticationProviderTimer = Timer.timer(SamlAuthenticationProvider.class.getName());

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The context is stopped in the finally block, so the timing is recorded on every exit,
        // including the early return and thrown exceptions.
        Timer.Context authenticateContext = samlAuthenticationProviderTimer.time(
                MetricsLogger.mp("method", "authenticate"));
        try {
            if (!(authentication instanceof SamlRequestAuthenticationToken) &&
                !(authentication instanceof SamlAuthorizedToken)) {
                throw new AuthenticationServiceException("Wrong " +
                        "authentication type! It should be of type " +
                        SamlRequestAuthenticationToken.class.getSimpleName() + ".");
            }
            // A SamlAuthorizedToken that is no longer authenticated falls through and gets its
            // security context rebuilt from its credentials.
            if (authentication instanceof SamlAuthorizedToken && authentication.isAuthenticated()) {
                // Already authorized and still valid; return it as is.
                return authentication;
            }

            SamlToken samlToken = (SamlToken) authentication.getCredentials();
            // The cast requires the token to implement SamlAuthentication; otherwise a
            // ClassCastException escapes instead of an AuthenticationException.
            String tenant = ((SamlAuthentication) authentication).getTenant();
            logger.debug("Going to build security context for '{}'.",
                samlToken.getSubjectNameId().getValue());
            RequestSecurityContext securityContext =
                    buildSecurityContext(authentication, samlToken, tenant);
            securityContext.setEnabledFeatures(getFeatures());
            logger.debug("Security context successfully built for '{}'.",
                samlToken.getSubjectNameId().getValue());
            Collection<? extends GrantedAuthority> authorities =
                    mapAuthorities(securityContext);
            SamlToken hokToken =
                    adaptTokenIfNeeded(authentication, samlToken, tenant);
            return new SamlAuthorizedToken(hokToken, securityContext, authorities);
        } finally {
            authenticateContext.stop();
        }
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // True for SamlRequestAuthenticationToken and its subclasses, while any other type is
        // decided by the base class.
        return SamlRequestAuthenticationToken.class
                .isAssignableFrom(authentication) ||
               super.supports(authentication);
    }

    protected SamlToken adaptTokenIfNeeded(Authentication authentication,
                                           SamlToken samlToken, String tenant) {
        // The default hook returns the token unchanged, so the authorized token carries the
        // original credentials.
        return samlToken;
    }

    protected RequestSecurityContext buildSecurityContext(
            Authentication authentication, SamlToken samlToken, String tenant) {
        return securityContextCreator
                .buildSecurityContext(authentication, samlToken, tenant);
    }

    public void setSecurityContextCreator(
            RequestSecurityContextCreator securityContextCreator) {
        this.securityContextCreator = securityContextCreator;
    }

    public void setAuthoritiesProvider(CafeAuthoritiesProvider authoritiesProvider) {
        this.authoritiesProvider = authoritiesProvider;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();
        if (null == securityContextCreator) {
            /*
             * Setup default RequestSecurityContextCreator only if none
             * is specified via setSecurityContextCreator method.
             */
            if (null == authoritiesProvider) {
                authoritiesProvider = new NullAuthoritiesProvider();
            }
            // An injected creator is kept as is, and in that case this class never reads
            // authoritiesProvider.
            securityContextCreator =
                    new DefaultRequestSecurityContextCreator(
                            authoritiesProvider, 
                            getGroupsProvider(), getTenantProvider(),
                            getRequestSecurityContextCache(), getTaskExecutor()
                    );
        }
    }

    /**
     * Null object used when no authorities provider exists: every lookup returns the shared empty
     * context, whatever tenant or principals are passed.
     */
    private static class NullAuthoritiesProvider implements CafeAuthoritiesProvider {
        @Override
        public AuthoritiesContext findUserAuthorites(String tenant,
            Collection<PrincipalId> principalIds) {
            return AuthoritiesContext.EMPTY_CONTEXT;
        }
    }
}
