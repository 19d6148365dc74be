/*
 * Turns a pre-authenticated token into an authorized Spring Security token by asking the
 * membership provider for the principal's security context and building a RequestSecurityContext
 * from it. When a cache is set, authenticate keys it by the raw token string and only calls
 * buildAuthentication on a miss. On a hit it returns the stored value at once and, if an executor
 * is set and the cache entry reports a refresh is due, a background task rebuilds the entry
 * through the same buildAuthentication path. afterPropertiesSet must run first, since
 * getMembershipProvider relies on its provider-type check.
 */
package com.vmware.vcac.authentication.http.spring.token;

import com.vmware.vcac.authentication.context.AuthoritiesContext;
import com.vmware.vcac.authentication.context.PersonDetail;
import com.vmware.vcac.authentication.context.Principal;
import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.context.Subtenant;
import com.vmware.vcac.authentication.context.Tenant;
import com.vmware.vcac.authentication.http.CafeTokenExtractor;
import com.vmware.vcac.authentication.http.context.CafeGroupsProvider;
import com.vmware.vcac.authentication.http.context.CafeMembershipProvider;
import com.vmware.vcac.authentication.http.context.ContextConvertUtils;
import com.vmware.vcac.authentication.http.context.HasPersonDetails;
import com.vmware.vcac.authentication.http.context.PrincipalSecurityContext;
import com.vmware.vcac.authentication.http.spring.AbstractTokenAuthenticationToken;
import com.vmware.vcac.authentication.http.spring.BaseSamlAuthenticationProvider;
import com.vmware.vcac.authentication.http.spring.SamlAuthorizedToken;
import com.vmware.vcac.authentication.http.spring.oauth2.OAuthAuthorizedToken;
import com.vmware.vcac.authentication.http.spring.oauth2.OAuthToken;
import com.vmware.vcac.platform.rest.data.PrincipalId;
import com.vmware.vcac.platform.rest.data.tenant.MembershipContext;
import com.vmware.vcac.platform.security.scope.SoftExpirableCache;
import com.vmware.vcac.platform.util.IOUtil;
import com.vmware.vcac.platform.util.StringUtil;
import com.vmware.vim.sso.client.SamlToken;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.HttpStatus;
import org.springframework.scheduling.SchedulingTaskExecutor;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.Assert;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Handles only TokenPreAuthenticatedAuthentication and SamlAuthorizedToken inputs; the cache and
 * executor are optional, while the token extractor and a membership-capable groups provider are
 * required.
 */
public class TokenAuthenticationProvider extends BaseSamlAuthenticationProvider implements AuthenticationProvider,
        InitializingBean {

    /**
     * Parses the un-gzipped token XML into an OAuth or SAML token in extractHoKToken.
     */
    private CafeTokenExtractor<?> cafeTokenExtractor;

    /**
     * Optional; when null, every call rebuilds the authorization online. The background refresher
     * also writes renewed entries into it.
     */
    private SoftExpirableCache<AbstractTokenAuthenticationToken<?>> samlAuthorizedTokenCache;

    /**
     * Optional; without it, cached entries are never renewed in the background and are rebuilt
     * only on a miss or when the cached token is no longer active.
     */
    private SchedulingTaskExecutor taskExecutor;

    @Override
    public Authentication authenticate(final Authentication authentication) throws AuthenticationException {
        // Any other Authentication type fails here with a service exception instead of returning
        // null.
        if (!(authentication instanceof TokenPreAuthenticatedAuthentication)
                && !(authentication instanceof SamlAuthorizedToken)) {
            throw new AuthenticationServiceException("Wrong authentication type! It should be of "
                    + "type TokenPreAuthenticatedAuthentication.");
        }

        // An already authenticated SAML token is returned as is, with no membership lookup and no
        // cache access.
        if (authentication instanceof SamlAuthorizedToken && authentication.isAuthenticated()) {
            return authentication;
        }

        if (samlAuthorizedTokenCache == null) {
            return buildAuthentication(authentication);
        } else {
            // The credentials must be the raw token String, as TokenPreAuthenticatedAuthentication
            // stores them; that string is the cache key.
            final String token = (String) authentication.getCredentials();

            AbstractTokenAuthenticationToken<?> authorizedToken = null;
            final SoftExpirableCache.ExpirableValueWrapper<AbstractTokenAuthenticationToken<?>> expirableValueWrapper = samlAuthorizedTokenCache
                    .get(token);
            // The assignment inside the condition keeps the cached value for the hit branch; a
            // missing wrapper, a null value or an inactive token all count as a miss.
            if (expirableValueWrapper == null || (authorizedToken = expirableValueWrapper.get()) == null
                    || !authorizedToken.isActive()) {
                // cache miss or already expired - retrieve data online
                authorizedToken = buildAuthentication(authentication);
                samlAuthorizedTokenCache.put(token, authorizedToken);
            } else {
                // Cache hit, return last value and trigger context renewal if needed.
                if (taskExecutor != null && expirableValueWrapper.updateLastRefreshedTimeIfForRefresh()) {
                    logger.trace("Starting authorization context background renewal for [{}].", token);
                    // The refresher keeps the original authentication so it can call
                    // buildAuthentication again on another thread, while this request still
                    // returns the cached value.
                    final SamlAuthorizedTokenContextRefresher refresher = new SamlAuthorizedTokenContextRefresher(authentication,
                            this);
                    // Submission does not wait, so the current caller never pays for the online
                    // lookup.
                    taskExecutor.submit(refresher);
                }
            }

            // On a miss this is the new value; on a hit it is the earlier cached value, which a
            // running refresh may soon replace.
            return authorizedToken;
        }
    }

    /**
     * Resolves the token to its principal security context and picks the authorized token class:
     * suite contexts get an internal token with an expiration time parsed from the token data,
     * others get an OAuth or SAML token depending on what the extractor returns. Returns null when
     * the context, its membership context or its current user principal is missing.
     */
    private AbstractTokenAuthenticationToken<?> buildAuthentication(Authentication authentication) {
        String token = (String) authentication.getCredentials();
        PrincipalSecurityContext principalSecurityContext;
        try {
            principalSecurityContext = getMembershipProvider().findPrincipalSecurityContext(token);
        } catch (HttpClientErrorException e) {
            // A 404 from the membership lookup means the token is not valid, giving
            // CredentialsExpiredException; any other client error is logged as an error and
            // becomes a service exception.
            if (HttpStatus.NOT_FOUND.equals(e.getStatusCode())) {
                logger.debug("Authentication not valid: {}", e.getResponseBodyAsString());
                throw new CredentialsExpiredException("Authentication not valid.", e);
            } else {
                logger.error("Authentication not valid.", e);
                throw new AuthenticationServiceException("Authentication not valid", e);
            }
        }

        if (null != principalSecurityContext) {
            MembershipContext membershipContext = principalSecurityContext.getMembershipContext();
            if (null != membershipContext) {
                PrincipalId currentUserPrincipal = membershipContext.getCurrentUserPrincipal();
                if (null != currentUserPrincipal) {
                    RequestSecurityContext securityContext =
                            buildSecurityContext(authentication, principalSecurityContext, membershipContext,
                                    currentUserPrincipal);
                    final Collection<? extends GrantedAuthority> authorities = mapAuthorities(securityContext);
                    if (securityContext.isSuite()) {
                        long expirationTime = extractInternalExpirationTime(principalSecurityContext);
                        return new InternalTokenAuthorizedToken(token, securityContext, expirationTime, authorities);
                    } else {
                        Object hokToken = extractHoKToken(principalSecurityContext);
                        if (hokToken instanceof OAuthToken) {
                            return new OAuthAuthorizedToken((OAuthToken) hokToken, securityContext, authorities);
                        }
                        if (hokToken instanceof SamlToken) {
                            return new SamlAuthorizedToken((SamlToken) hokToken, securityContext, authorities);
                        }

                        // A non-suite context whose token is neither OAuth nor SAML cannot become
                        // an authorized token.
                        throw new AuthenticationServiceException("Authentication not valid");
                    }
                }
            }
        }

        return null;
    }

    private Object extractHoKToken(PrincipalSecurityContext principalSecurityContext) {
        final String gzipSamlToken = principalSecurityContext.getSamlToken();
        // The context carries the token as an encoded, gzipped string, so it is decoded and
        // un-gzipped before parsing.
        final String tokenXml = IOUtil.decodeAndUnGzip(gzipSamlToken);
        return cafeTokenExtractor.extractToken(tokenXml, principalSecurityContext.getMembershipContext().getTenant());
    }

    /**
     * Reads the expiration as the digits after the last "##" in the token text: for "abc##1500"
     * the index is 3 and "1500" parses to 1500. Blank text, no marker, a marker at position 0 or a
     * non-numeric suffix all give -1.
     */
    private long extractInternalExpirationTime(PrincipalSecurityContext principalSecurityContext) {
        final String gzipSamlToken = principalSecurityContext.getSamlToken();
        final String tokenXml = IOUtil.decodeAndUnGzip(gzipSamlToken);
        if (!StringUtil.isBlank(tokenXml)) {
            int index = tokenXml.lastIndexOf("##");
            // -1 means the token never expires
            if (index > 0) {
                try {
                    return Long.parseLong(tokenXml.substring(index + 2));
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * Converts the membership data into context types and assembles the request context: tenant,
     * current user, authorities, solution and suite flags, groups from the membership principals,
     * subtenants, enabled features and, when the incoming authentication has them, person details.
     */
    private RequestSecurityContext buildSecurityContext(Authentication authentication,
            PrincipalSecurityContext principalSecurityContext,
            MembershipContext membershipContext, PrincipalId currentUserPrincipal) {
        Collection<Subtenant> subtenants = ContextConvertUtils.toContextSubtenants(membershipContext.getSubtenants());
        Principal user = ContextConvertUtils.toPrincipal(currentUserPrincipal);
        List<Principal> principals = ContextConvertUtils.toPrincipals(membershipContext.getPrincipals());
        AuthoritiesContext authorizationContext = principalSecurityContext.getAuthoritiesContext();
        RequestSecurityContext securityContext =
                new RequestSecurityContext(new Tenant(membershipContext.getTenant()), user,
                        authorizationContext,
                        principalSecurityContext.isSolution(), principalSecurityContext.isSuite());
        securityContext.setGroups(principals);
        securityContext.setSubtenants(subtenants);
        securityContext.setEnabledFeatures(getFeatures());
        securityContext.setPersonDetail(createPersonDetail(authentication));
        return securityContext;
    }

    @Override
    public boolean supports(final Class<?> authentication) {
        // Accepts TokenPreAuthenticatedAuthentication and its subclasses, plus whatever the
        // superclass accepts.
        return TokenPreAuthenticatedAuthentication.class.isAssignableFrom(authentication) ||
                super.supports(authentication);
    }

    private PersonDetail createPersonDetail(Authentication authentication) {
        // Any other authentication yields null, so the context's person detail is set to null.
        if (authentication instanceof HasPersonDetails) {
            return ((HasPersonDetails) authentication).getPersonDetails();
        }

        return null;
    }

    private CafeMembershipProvider getMembershipProvider() {
        // The cast holds because afterPropertiesSet rejects any groups provider that is not a
        // CafeMembershipProvider.
        return (CafeMembershipProvider) getGroupsProvider();
    }

    public void setCafeTokenExtractor(CafeTokenExtractor<?> cafeTokenExtractor) {
        this.cafeTokenExtractor = cafeTokenExtractor;
    }

    public void setSamlAuthorizedTokenCache(SoftExpirableCache<AbstractTokenAuthenticationToken<?>>
            samlAuthorizedTokenCache) {
        this.samlAuthorizedTokenCache = samlAuthorizedTokenCache;
    }

    @Override
    public void setTaskExecutor(SchedulingTaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(cafeTokenExtractor, "CafeTokenExtractor must not be null");
        super.afterPropertiesSet();
        final CafeGroupsProvider provider = getGroupsProvider();
        // Without this check, getMembershipProvider would throw ClassCastException at the first
        // authentication instead of at startup.
        if (null == provider || !(provider instanceof CafeMembershipProvider)) {
            throw new IllegalArgumentException("CafeMembershipProvider is mandatory");
        }

    }

    /**
     * Background task that renews one cache entry: it first cleans expired entries out of the
     * creator's cache, then recomputes the authorization for its token and stores the result under
     * the same key.
     */
    private static class SamlAuthorizedTokenContextRefresher implements Runnable {
        protected static final Logger logger = LoggerFactory.getLogger(SamlAuthorizedTokenContextRefresher.class);
        private final String token;
        private final Authentication authentication;
        private final TokenAuthenticationProvider creator;

        private SamlAuthorizedTokenContextRefresher(final Authentication authentication,
                final TokenAuthenticationProvider creator) {
            this.token = (String) authentication.getCredentials();
            this.authentication = authentication;
            this.creator = creator;
        }

        @Override
        public void run() {
            logger.trace("Authorization context check for expired entities and cleanup triggered by [{}].", token);
            creator.samlAuthorizedTokenCache.cleanUpExpired();
            // If buildAuthentication throws here, the task ends before put, so the earlier cached
            // value stays in place.
            final AbstractTokenAuthenticationToken<?> authorizedToken = creator.buildAuthentication(authentication);
            creator.samlAuthorizedTokenCache.put(token, authorizedToken);
            logger.trace("Authorization context background renewal completed. The cache value for [{}] is renewed.",
                    token);
        }
    }
}
