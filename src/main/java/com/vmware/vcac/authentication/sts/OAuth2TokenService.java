/*
 * Issues and renews OAuth2 access tokens against a per-tenant SSO endpoint for a solution client
 * identified by a client id and secret, and wraps them as REST client authentications. Every token
 * request goes through an OAuthAccessTokenRetriever that is created once per tenant and cached.
 * Every raw response is decoded into a SuiteToken by toOAuthToken before it is returned. Solution
 * tokens obtained with client credentials are cached per tenant in SolutionTokensHolder, while
 * user and delegated tokens are renewed on demand with the solution credentials. Both caches use
 * case-insensitive tenant keys and are guarded by locking on the maps themselves.
 */
package com.vmware.vcac.authentication.sts;

import com.vmware.horizon.common.api.token.SuiteToken;
import com.vmware.horizon.common.api.token.SuiteTokenException;
import com.vmware.vcac.authentication.context.RequestSecurityContextProvider;
import com.vmware.vcac.authentication.context.Tenant;
import com.vmware.vcac.authentication.http.spring.oauth2.OAuth2Token;
import com.vmware.vcac.authentication.http.spring.oauth2.OAuthToken;
import com.vmware.vcac.authentication.oauth.support.OAuthAccessTokenRetriever;
import com.vmware.vcac.authentication.oauth.support.OAuthUtils;
import com.vmware.vcac.platform.rest.client.RestClientFactory;
import com.vmware.vcac.platform.rest.client.SslAwareRestClientFactory;
import com.vmware.vcac.platform.rest.client.authentication.Authentication;
import com.vmware.vcac.platform.rest.client.authentication.oauth2.OAuth2AccessTokenAuthentication;
import com.vmware.vcac.platform.security.scope.TokenHolder;
import com.vmware.vcac.platform.security.support.WebssoUrlConstants;
import com.vmware.vcac.platform.support.TemporalVariable;

import java.net.URI;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.util.Assert;
import org.springframework.util.LinkedCaseInsensitiveMap;

public class OAuth2TokenService implements TokenService<OAuthToken> {

    /**
     * Solution token holders keyed by tenant name case-insensitively, so "TenantA" and "tenanta"
     * share one holder. Entries are added lazily by getSolutionTokensHolder and are never removed.
     */
    private final Map<String, SolutionTokensHolder> solutionTokensPerTenant = new LinkedCaseInsensitiveMap<>();

    private String solutionUserClientId;
    private String solutionUserSecret;
    
    private RequestSecurityContextProvider<?> securityContextProvider;

    /**
     * One retriever per tenant, with case-insensitive keys like the token cache. The SSO endpoint
     * of the first request for a tenant fixes that retriever's URI, and endpoints passed in later
     * requests for the same tenant are not consulted.
     */
    private final Map<String, OAuthAccessTokenRetriever> tokenRetrieversPerTenant = new LinkedCaseInsensitiveMap<>();

    /**
     * Both credentials must be non-null because every token request sends them. The context
     * provider is read only by supports(SsoEndpoint).
     */
    public OAuth2TokenService(RequestSecurityContextProvider<?> securityContextProvider, String clientId, String clientSecret) {
        Assert.notNull(clientId, "Client Id should not be null.");
        Assert.notNull(clientSecret, "Client secret should not be null.");

        solutionUserClientId = clientId;
        solutionUserSecret = clientSecret;
        
        this.securityContextProvider = securityContextProvider;
    }

    @Override
    public OAuthToken acquireSolutionToken(String tenant, SsoEndpoint ssoEndpoint) {
        // The value comes from the tenant's SolutionTokensHolder, whose newValue and isExpired
        // overrides define how the token is fetched and when it counts as stale.
        return getSolutionTokensHolder(ssoEndpoint, tenant).get();
    }

    @Override
    public OAuthToken acquireActAsToken(OAuthToken bearerToken, String tenant, SsoEndpoint ssoEndpoint) {
        // No separate act-as exchange happens here: the bearer token is simply renewed with the
        // solution credentials.
        return renewHoKToken(bearerToken, tenant, ssoEndpoint);
    }

    @Override
    public OAuthToken renewHoKToken(OAuthToken hokToken, String tenant, SsoEndpoint ssoEndpoint) {
        OAuthAccessTokenRetriever retriever = getOAuthAccessTokenRetriever(tenant, ssoEndpoint);
        // Renewal sends the existing token together with the solution client id and secret to the
        // tenant's retriever. The raw response is then decoded, so an undecodable token surfaces
        // as BadCredentialsException.
        OAuth2Token accessToken = retriever.getRenewAccessToken(tenant,
                hokToken,
                getSolutionUserClientId(),
                getSolutionUserClientSecret());
        return toOAuthToken(accessToken);
    }

    @Override
    public OAuthToken acquireActAsToken(String tenant, String username, String password, SsoEndpoint ssoEndpoint) {
        OAuthAccessTokenRetriever retriever = getOAuthAccessTokenRetriever(tenant, ssoEndpoint);
        // User name and password are sent together with the solution client credentials. Nulls are
        // not checked here, unlike in acquireUserToken.
        OAuth2Token accessToken = retriever.getAccessTokenByUserNameAndPassword(tenant,
                username,
                password,
                getSolutionUserClientId(),
                getSolutionUserClientSecret());
        return toOAuthToken(accessToken);
    }

    @Override
    public Authentication localSolutionAuthentication(Tenant tenant, SsoEndpoint ssoEndpoint) {
        // Returns a lazy authentication that fetches no token now. Each later getAccessToken call
        // goes through acquireSolutionToken and its per-tenant cache.
        return new SolutionOAuth2Authentication(tenant, ssoEndpoint);
    }

    @Override
    public Authentication localSolutionAuthenticationWithDelegationFor(Tenant tenant, String ownerId, SsoEndpoint ssoEndpoint) {
        return new SolutionOAuth2Authentication(tenant, ssoEndpoint);
    }

    @Override
    public Authentication propagatingAuthenticationWithDelegationFor(TokenHolder tokenHolder, String ownerId, SsoEndpoint ssoEndpoint) {
        // Only OAuthToken holders are accepted. Spring's Assert throws IllegalArgumentException
        // for any other token type.
        Assert.isInstanceOf(OAuthToken.class,
                tokenHolder.getToken(),
                new StringBuilder().append("Delegated token must be instance of ").
                    append(OAuthToken.class).toString());

        OAuthToken actAsToken = (OAuthToken)tokenHolder.getToken();

        // Tokens already issued to the solution user are used as they are
        if (!getSolutionUserClientId().equals(actAsToken.getClientId())) {
            // A token issued to any other client is renewed with the solution credentials, so the
            // propagated token is one obtained by this solution client. The holder's tenant name
            // selects the retriever.
            OAuthAccessTokenRetriever retriever = getOAuthAccessTokenRetriever(tokenHolder.getTenant().getName(), ssoEndpoint);
            OAuth2Token delegateToken = retriever.getRenewAccessToken(tokenHolder.getTenant().getName(),
                    actAsToken,
                    getSolutionUserClientId(),
                    getSolutionUserClientSecret());
            actAsToken = toOAuthToken(delegateToken);
        }
        
        // The new holder keeps the original tenant but carries the possibly replaced token. The
        // resulting authentication renews that token by itself once it stops being valid.
        return new PropagatingOAuth2Authentication(
                new TokenHolder(tokenHolder.getTenant(), actAsToken), ssoEndpoint);
    }

    protected String getSolutionUserClientId() {
        return solutionUserClientId;
    }

    protected String getSolutionUserClientSecret() {
        return solutionUserSecret;
    }

    /**
     * Changes apply to later requests, including the next refresh of a cached solution token,
     * because newValue reads the credentials at call time. Cached retrievers are unaffected
     * because they receive credentials per call.
     */
    public void setSolutionUserClientId(String solutionUserClientId) {
        this.solutionUserClientId = solutionUserClientId;
    }

    public void setSolutionUserClientSecret(String solutionUserSecret) {
        this.solutionUserSecret = solutionUserSecret;
    }

    private OAuthToken toOAuthToken(OAuth2Token accessToken) {
        SuiteToken suiteToken = null;

        try {
            // The access_token string is decoded into a SuiteToken so its validity, signature,
            // expiry and subject can be checked later. A decode failure is mapped to Spring
            // Security's BadCredentialsException, so callers see it as an authentication failure.
            suiteToken = SuiteToken.decodeSuiteToken(accessToken.getAccess_token());
        } catch (SuiteTokenException e) {
            throw new BadCredentialsException("Unable to decode access token", e);
        }

        return new OAuthToken(suiteToken, accessToken.getAccess_token());
    }

    private SolutionTokensHolder getSolutionTokensHolder(SsoEndpoint ssoEndpoint, String tenant) {
        SolutionTokensHolder solutionTokensHolder = null;
        // Lookup and insert happen under one lock, so concurrent first requests for a tenant
        // create a single holder, and the endpoint of the first caller is the one kept. The holder
        // constructor takes the retriever map lock while this lock is held, so the locks are taken
        // in that order.
        synchronized (solutionTokensPerTenant) {
            solutionTokensHolder = solutionTokensPerTenant.get(tenant);
            if (null == solutionTokensHolder) {
                solutionTokensHolder = new SolutionTokensHolder(tenant, ssoEndpoint);
                solutionTokensPerTenant.put(tenant, solutionTokensHolder);
            }
        }
        return solutionTokensHolder;
    }

    /**
     * Cached client-credentials token for one tenant, built on TemporalVariable through its
     * newValue and isExpired hooks. Its retriever is resolved once, at construction.
     */
    private class SolutionTokensHolder extends TemporalVariable<OAuthToken> {

        private OAuthToken accessToken;
        private final String tenant;
        private final OAuthAccessTokenRetriever retriever;

        public SolutionTokensHolder(String tenant, SsoEndpoint endpoint) {
            super(-1L);

            this.tenant = tenant;
            this.retriever = getOAuthAccessTokenRetriever(tenant, endpoint);
        }

        @Override
        public OAuthToken newValue() {
            // Fetches a token with the solution client id and secret only. The token is stored in
            // accessToken so that isExpired checks the same token that was handed out.
            OAuth2Token token = retriever.getAccessTokenByClientIdAndSecret(tenant,
                    getSolutionUserClientId(),
                    getSolutionUserClientSecret());
            accessToken = toOAuthToken(token);
            return accessToken;
        }

        @Override
        protected boolean isExpired() {
            return !isValidToken();
        }

        /**
         * Valid only when a token exists, OAuthUtils accepts its SuiteToken and its signature
         * verifies. Before the first newValue call accessToken is null, so the holder counts as
         * expired.
         */
        private boolean isValidToken() {
            return null != accessToken &&
                    OAuthUtils.isValid(accessToken.getSuiteToken()) &&
                    accessToken.getSuiteToken().isValidSignature();
        }
    }

    private OAuthAccessTokenRetriever getOAuthAccessTokenRetriever(String tenant, SsoEndpoint ssoEndpoint) {
        OAuthAccessTokenRetriever tokenRetriever;
        synchronized (tokenRetrieversPerTenant) {
            tokenRetriever = tokenRetrieversPerTenant.get(tenant);
            if (tokenRetriever == null) {
                // The tenant-specific SSO URI is built from the endpoint's host and port plus the
                // tenant name, and the endpoint's SSL certificate is handed to
                // SslAwareRestClientFactory.
                URI ssoUri = WebssoUrlConstants.horizonSsoURLBuilder(ssoEndpoint.host, ssoEndpoint.port, tenant).build().toUri();
                RestClientFactory rcf = new SslAwareRestClientFactory(ssoUri, ssoEndpoint.sslCertificate);
                tokenRetriever = new OAuthAccessTokenRetriever(rcf);
                tokenRetrieversPerTenant.put(tenant, tokenRetriever);
            }
        }
        return tokenRetriever;
    }

    private abstract class BaseSolutionOAuth2Authentication extends OAuth2AccessTokenAuthentication {
        private final Tenant tenant;
        private final SsoEndpoint ssoEndpoint;

        public BaseSolutionOAuth2Authentication(Tenant tenant, SsoEndpoint ssoEndpoint) {
            // No fixed token is passed up. Subclasses override getAccessToken and getOAuthToken,
            // so a token is obtained whenever one is asked for.
            super(null);
            this.tenant = tenant;
            this.ssoEndpoint = ssoEndpoint;
        }

        public Tenant getTenant() { return tenant; }

        public SsoEndpoint getSsoEndpoint() { return ssoEndpoint; }
    }

    private class SolutionOAuth2Authentication extends BaseSolutionOAuth2Authentication
    {
        public SolutionOAuth2Authentication(Tenant tenant, SsoEndpoint ssoEndpoint) {
            super(tenant, ssoEndpoint);
        }

        @Override
        public String getAccessToken() {
            return getOAuthToken().getAccessToken();
        }

        @Override
        protected OAuthToken getOAuthToken() {
            return acquireSolutionToken(getTenant().getName(), getSsoEndpoint());
        }
    }

    private class PropagatingOAuth2Authentication extends BaseSolutionOAuth2Authentication
    {
        private OAuthToken actAsHokToken;

        public PropagatingOAuth2Authentication(TokenHolder tokenHolder, SsoEndpoint ssoEndpoint) {
            super(tokenHolder.getTenant(), ssoEndpoint);
            this.actAsHokToken = (OAuthToken)tokenHolder.getToken();
        }

        @Override
        public String getAccessToken() {
            return getOAuthToken().getAccessToken();
        }

        @Override
        protected OAuthToken getOAuthToken() {
            // A missing, invalid or badly signed token is renewed and replaced in this instance.
            // Later calls then reuse the renewed token until it too fails the check.
            if (!isValidToken()) {
                actAsHokToken = renewHoKToken(actAsHokToken, getTenant().getName(), getSsoEndpoint());
            }
            return actAsHokToken;
        }

        private boolean isValidToken() {
            return null != actAsHokToken &&
                    OAuthUtils.isValid(actAsHokToken.getSuiteToken()) &&
                    actAsHokToken.getSuiteToken().isValidSignature();
        }
    }

    @Override
    public boolean isConfigured() {
        return true; // no mandatory configuration
    }

    @Override
    public boolean supports(SsoEndpoint ssoEndpoint) {
        Object credentials = securityContextProvider.getCredentials();
        // Applies when the current request already carries an OAuthToken, or when it carries no
        // credentials at all and the endpoint is marked as REST.
        return credentials instanceof OAuthToken || (credentials == null && ssoEndpoint.isRest);
    }

    @Override
    public boolean supports(TokenHolder tokenHolder) {
        return tokenHolder.getToken() instanceof OAuthToken;
    }

    @Override
    public OAuthToken acquireActAsToken(TokenHolder holder, SsoEndpoint ssoEndpoint) {
        // The cast assumes the holder passes supports(TokenHolder). Any other token type throws
        // ClassCastException here.
        return acquireActAsToken((OAuthToken) holder.getToken(), holder.getTenant().getName(), ssoEndpoint);
    }

    @Override
    public OAuthToken renewHoKToken(TokenHolder holder, SsoEndpoint ssoEndpoint) {
        return renewHoKToken((OAuthToken) holder.getToken(), holder.getTenant().getName(), ssoEndpoint);
    }

    @Override
    public Date getExpirationTime(TokenHolder tokenHolder) {
        Assert.isInstanceOf(OAuthToken.class, tokenHolder.getToken(), "OAuth2 token is expected.");
        OAuthToken oauthToken = (OAuthToken)tokenHolder.getToken();
        Assert.notNull(oauthToken.getSuiteToken(), "SuiteToken is not available.");
        // SuiteToken expiry is in seconds since the epoch, so it is scaled to milliseconds for
        // Date. For example, 120 becomes 120000 ms.
        return new Date(TimeUnit.SECONDS.toMillis(oauthToken.getSuiteToken().getExpires()));
    }

    @Override
    public String serializeToken(TokenHolder tokenHolder) {
        Assert.notNull(tokenHolder);
        Assert.isInstanceOf(OAuthToken.class, tokenHolder.getToken());
        OAuthToken token = (OAuthToken)tokenHolder.getToken();
        return token.getAccessToken();
    }

    @Override
    public String getPrincipal(TokenHolder tokenHolder) {
        Assert.notNull(tokenHolder);
        Assert.isInstanceOf(OAuthToken.class, tokenHolder.getToken());
        OAuthToken token = (OAuthToken)tokenHolder.getToken();
        // The principal is the lower-cased subject, so subjects that differ only in case map to
        // the same principal.
        return token.getSubject().asLowerCasedString();
    }

    @Override
    public TokenHolder acquireUserToken(String tenant, String username, String password, SsoEndpoint ssoEndpoint) {
        Assert.notNull(tenant);
        Assert.notNull(username);
        Assert.notNull(password);
        Assert.notNull(ssoEndpoint);
        OAuthToken actAsToken = acquireActAsToken(tenant, username, password, ssoEndpoint);

        // The asserts reject any null argument before a request is sent. The returned holder wraps
        // the tenant name in a new Tenant.
        return new TokenHolder(new Tenant(tenant), actAsToken);
    }
}
