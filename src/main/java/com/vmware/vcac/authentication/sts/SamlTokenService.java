/*
 * Acquires, renews and caches SAML tokens from an SSO security token service on behalf of tenants,
 * and implements the TokenService contract on top of them. Each request goes through a per-tenant
 * TokenServiceHolder, keyed by tenant and by whether its client signs with the solution user's
 * private key and certificate. Each holder builds its client from the tenant's root signing
 * certificate, which RootCertificatesHolder reads from IdP metadata and refreshes every ten
 * minutes. Solution tokens are kept per tenant, and act-as tokens made from bearer tokens can be
 * reused through a cache keyed by subject and tenant. On a MalformedTokenException the tenant's
 * cached certificates, clients and solution token are dropped and the request is retried once;
 * other SSO client exceptions are rethrown as AuthenticationFailedException or
 * STSAdapterException.
 */
package com.vmware.vcac.authentication.sts;

import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.vcac.authentication.admin.SsoAdminClientException;
import com.vmware.vcac.authentication.context.RequestSecurityContextProvider;
import com.vmware.vcac.authentication.context.Tenant;
import com.vmware.vcac.authentication.http.idp.AbstractIdpMetadataSettingRetriever;
import com.vmware.vcac.authentication.saml.support.SsoUtils;
import com.vmware.vcac.authentication.sso.client.BaseSsoAuthentication;
import com.vmware.vcac.platform.rest.client.authentication.Authentication;
import com.vmware.vcac.platform.security.CertificateHandle;
import com.vmware.vcac.platform.security.scope.SoftExpirableCache;
import com.vmware.vcac.platform.security.scope.TokenHolder;
import com.vmware.vcac.platform.security.support.WebssoUrlConstants;
import com.vmware.vcac.platform.service.config.ConfigurationData;
import com.vmware.vcac.platform.support.TemporalVariable;
import com.vmware.vcac.platform.util.ArrayUtil;
import com.vmware.vcac.platform.util.StringUtil;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.MalformedTokenException;
import com.vmware.vim.sso.client.exception.RequestExpiredException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.ServerSecurityException;
import com.vmware.vim.sso.client.exception.TimeSynchronizationException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

import java.net.URISyntaxException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Also hands out Authentication objects whose getHoKToken and getDelegateToken call back into the
 * acquire and renew methods here.
 */
public class SamlTokenService  implements TokenService<SamlToken> {
    private static final Logger logger = LoggerFactory.getLogger(SamlTokenService.class);

    /**
     * Shared by every unsigned client; it supplies a null holder-of-key configuration.
     */
    private static final NullHolderOfKeyConfigProvider NULL_HOLDER_OF_KEY_CONFIG_PROVIDER = new NullHolderOfKeyConfigProvider();
    /**
     * Counted in days: each use converts it with TimeUnit.DAYS, so 90 becomes 7,776,000 seconds or
     * 7,776,000,000 milliseconds.
     */
    public static final long DEFAULT_TOKEN_LIFETIME = 90; // days
    /**
     * Milliseconds, so 5 * ONE_MINUTE is 300,000 and 2 * ONE_MINUTE is 120,000.
     */
    private static final long ONE_MINUTE = 60000;
    /**
     * Read again on every request, so a change through setTokenLifetime affects only tokens
     * requested afterwards.
     */
    private long tokenLifetime = DEFAULT_TOKEN_LIFETIME;

    /**
     * A concurrent map because TokenServiceHolder reads and fills it without a lock.
     * cleanUpTenantInfo removes entries, which makes the tenant's clients rebuild.
     */
    private final Map<String, RootCertificatesHolder> certificatesPerTenant = new ConcurrentHashMap<>();
    /**
     * Keyed as tenant + ":" + signed, for example "tenantA:true". It is a plain HashMap, so every
     * access synchronizes on the map itself.
     */
    private final Map<String, TokenServiceHolder> tokenServicePerTenant = new HashMap<>();
    /**
     * Keyed by tenant name alone and guarded by locking on the map, as in
     * getSolutionSamlTokensHolder and cleanUpTenantInfo.
     */
    private final Map<String, SolutionSamlTokensHolder> solutionTokensPerTenant = new HashMap<>();

    private ConfigurationData configurationData;
    /**
     * Filled by the setter or lazily from configurationData; getSolutionUserCertificateHandle can
     * still return null when neither yields a handle.
     */
    private CertificateHandle solutionUserCertificateHandle;
    /**
     * Setting this to null through setActAsTokenCache makes acquireActAsToken(Tenant, ...) fetch a
     * new act-as token on every call.
     */
    private SoftExpirableCache<TokenHolder> actAsTokenCache;
    private RequestSecurityContextProvider<?> securityContextProvider;

    /**
     * Passed to BaseSsoAuthentication when each Authentication object is built, so a later setter
     * call affects only new objects.
     */
    private int tokenAuthHeaderChunkSize = 4096;

    public SamlTokenService(RequestSecurityContextProvider<?> securityContextProvider) {
        this.securityContextProvider = securityContextProvider;
        actAsTokenCache = new SoftExpirableCache<>(100, 5 * ONE_MINUTE, 2 * ONE_MINUTE, 10);
    }

    @Override
    public SamlToken acquireSolutionToken(String tenant, SsoEndpoint ssoEndpoint) {
        // The endpoint is only used when the tenant's holder is first created; later calls for the
        // same tenant reuse that holder whatever endpoint they pass.
        return this.getSolutionSamlTokensHolder(ssoEndpoint, tenant).get();
    }

    @Override
    public SamlToken acquireActAsToken(SamlToken bearerToken, String tenant, SsoEndpoint ssoEndpoint) {
        try {
            logger.debug("Trying to Acquire ActAs token from bearer token for '{}'", bearerToken.getSubject());
            // Passing true allows one retry after a MalformedTokenException.
            SamlToken token = tryAcquireActAsToken(bearerToken, tenant, ssoEndpoint, true);
            logger.debug("ActAs token successfuly acquired from given bearer token for '{}'", token.getSubject());
            return token;
        } catch (com.vmware.vim.sso.client.exception.AuthenticationFailedException e) {
            throw new AuthenticationFailedException(e);
        } catch (com.vmware.vim.sso.client.exception.InternalError |
                ServerCommunicationException |
                ServerSecurityException |
                RequestExpiredException |
                TimeSynchronizationException |
                InvalidTokenException |
                TokenRequestRejectedException |
                CertificateValidationException e) {

            logger.error("Cannot exchange bearer for ActAs tokens. See SSO logs for more details", e);
            // The token's details are read only when debug logging is on, so the error path costs
            // nothing extra otherwise.
            if (logger.isDebugEnabled()) {
                List<PrincipalId> groupList = bearerToken.getGroupList();
                logger.debug("Debug details: subject '{}', start time: {}, expiration date: '{}', groups: {}, groups count: {}.",
                        bearerToken.getSubjectNameId().getValue(),
                        bearerToken.getStartTime(),
                        bearerToken.getExpirationTime(),
                        bearerToken.getGroupList(),
                        groupList != null ? groupList.size() : "na");
            }

            throw new STSAdapterException(e);
        }
    }

    /**
     * Exchanges a bearer token for a holder-of-key act-as token using the signed client. The token
     * is first requested for 5 minutes and then renewed to the configured lifetime.
     */
    private SamlToken tryAcquireActAsToken(SamlToken bearerToken, String tenant, SsoEndpoint ssoEndpoint, boolean retry) throws InvalidTokenException,
            TokenRequestRejectedException,
            CertificateValidationException {
        try {
            TokenServiceHolder tokenServiceHolder = getSolutionTokenServiceHolder(ssoEndpoint, tenant);
            SecurityTokenService tokenService = tokenServiceHolder.get();

            // TimeUnit.MINUTES.toSeconds(5) is 300 seconds before computeTokenLifetime; the
            // delegation spec carries the bearer token and marks the result delegable.
            TokenSpec hokTokenSpec = new TokenSpec.Builder(SsoUtils.computeTokenLifetime(TimeUnit.MINUTES.toSeconds(5)))
                    .delegationSpec(new TokenSpec.DelegationSpec(bearerToken, true))
                    .renewable(true)
                    .createTokenSpec();
            logger.trace("Call SSO to acquire token by certificate");
            SamlToken samlToken = tokenService.acquireTokenByCertificate(hokTokenSpec);
            logger.trace("token acquired for given certificate. Going to renew the token");
            // Renewal stretches the short-lived token to tokenLifetime days, for example 90 days
            // as 7,776,000 seconds passed through computeTokenLifetime.
            return tokenService.renewToken(samlToken, SsoUtils.computeTokenLifetime(TimeUnit.DAYS.toSeconds(tokenLifetime)));
        } catch (MalformedTokenException ex) {
            // Dropping the tenant's state makes the retry build a new client from freshly fetched
            // root certificates. The retry passes false, so a second malformed token is rethrown.
            if (retry) {
                logger.debug("Retrying act as token acquire");
                cleanUpTenantInfo(tenant);
                return tryAcquireActAsToken(bearerToken, tenant, ssoEndpoint, false);
            }
            throw ex;
        }
    }

    @Override
    public SamlToken renewHoKToken(SamlToken hokToken, String tenant, SsoEndpoint ssoEndpoint) {
        try {
            // The guard avoids reading the subject name when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug("Renew HoK Token in SSO for '{}'", hokToken.getSubjectNameId().getValue());
            }
            TokenServiceHolder tokenServiceHolder = getSolutionTokenServiceHolder(ssoEndpoint, tenant);
            SecurityTokenService tokenService = tokenServiceHolder.get();
            SamlToken renewedToken = tokenService.renewToken(hokToken, SsoUtils.computeTokenLifetime(TimeUnit.DAYS.toSeconds(tokenLifetime)));
            if (logger.isDebugEnabled()) {
                logger.debug("HoK Token for '{}' renewed from SSO.", hokToken.getSubjectNameId().getValue());
            }

            return renewedToken;
        } catch (com.vmware.vim.sso.client.exception.AuthenticationFailedException e) {
            throw new AuthenticationFailedException(e);
        } catch (com.vmware.vim.sso.client.exception.InternalError |
                ServerCommunicationException |
                ServerSecurityException |
                RequestExpiredException |
                TimeSynchronizationException |
                InvalidTokenException |
                TokenRequestRejectedException |
                CertificateValidationException e) {
            throw new STSAdapterException(e);
        }
    }

    /**
     * Wraps tryAcquireDelegateToken with one allowed retry and maps SSO client exceptions the same
     * way as the act-as methods.
     */
    public SamlToken acquireDelegateToken(SamlToken delegatableToken, TokenSpec tokenSpec, String tenant,
            SsoEndpoint ssoEndpoint) {
        try {
            return tryAcquireDelegateToken(delegatableToken, tokenSpec, tenant, ssoEndpoint, true);
        } catch (com.vmware.vim.sso.client.exception.AuthenticationFailedException e) {
            throw new AuthenticationFailedException(e);
        } catch (com.vmware.vim.sso.client.exception.InternalError |
                ServerCommunicationException |
                ServerSecurityException |
                RequestExpiredException |
                TimeSynchronizationException |
                InvalidTokenException |
                TokenRequestRejectedException |
                CertificateValidationException e) {
            throw new STSAdapterException(e);
        }

    }

    /**
     * Exchanges a delegable token for one built from tokenSpec using the signed client. A
     * malformed token resets the tenant and is retried once.
     */
    private SamlToken tryAcquireDelegateToken(SamlToken delegatableToken, TokenSpec tokenSpec, String tenant,
            SsoEndpoint ssoEndpoint, boolean retry)
            throws InvalidTokenException,
            TokenRequestRejectedException,
            CertificateValidationException {
        try {
            TokenServiceHolder tokenServiceHolder = getSolutionTokenServiceHolder(ssoEndpoint, tenant);

            SecurityTokenService tokenService = tokenServiceHolder.get();
            return tokenService.acquireTokenByToken(delegatableToken, tokenSpec);
        } catch (MalformedTokenException ex) {
            if (retry) {
                cleanUpTenantInfo(tenant);
                return tryAcquireDelegateToken(delegatableToken, tokenSpec, tenant, ssoEndpoint, false);
            }
            throw ex;
        }
    }

    @Override
    public SamlToken acquireActAsToken(String tenant, String username, String password, SsoEndpoint ssoEndpoint) {
        try {
            return tryAcquireActAsToken(tenant, username, password, ssoEndpoint, true);
        } catch (com.vmware.vim.sso.client.exception.AuthenticationFailedException e) {
            throw new AuthenticationFailedException(e);
        } catch (com.vmware.vim.sso.client.exception.InternalError |
                ServerCommunicationException |
                ServerSecurityException |
                RequestExpiredException |
                TimeSynchronizationException |
                InvalidTokenException |
                TokenRequestRejectedException |
                CertificateValidationException e) {
            throw new STSAdapterException(e);
        }
    }

    /**
     * Runs in two steps: the unsigned client trades the username and password for a delegable
     * bearer token, then the signed client exchanges that bearer token for a holder-of-key act-as
     * token.
     */
    private SamlToken tryAcquireActAsToken(String tenant, String username, String password, SsoEndpoint ssoEndpoint, boolean retry)
            throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
        try {
            // Passing false selects the unsigned client, whose holder-of-key configuration is
            // null, because the password authenticates this request.
            TokenServiceHolder tokenServiceHolder = getTokenServiceHolder(ssoEndpoint, tenant, false);
            SecurityTokenService tokenService = tokenServiceHolder.get();
            // Both specs use the same target lifetime, so the bearer and act-as requests ask for
            // the same duration.
            long targetLifetime = SsoUtils.computeTokenLifetime(TimeUnit.DAYS.toSeconds(tokenLifetime));
            TokenSpec tokenSpec = new TokenSpec.Builder(targetLifetime)
                    .delegationSpec(new TokenSpec.DelegationSpec(true))
                    .renewable(true)
                    .createTokenSpec();
            SamlToken bearerToken = tokenService.acquireToken(username, password, tokenSpec);

            TokenServiceHolder solutionTokenServiceHolder = getSolutionTokenServiceHolder(ssoEndpoint, tenant);
            SecurityTokenService solutionTokenService = solutionTokenServiceHolder.get();
            TokenSpec hokTokenSpec = new TokenSpec.Builder(targetLifetime)
                    .delegationSpec(new TokenSpec.DelegationSpec(bearerToken, true))
                    .renewable(true)
                    .createTokenSpec();

            SamlToken actAsToken = solutionTokenService.acquireTokenByCertificate(hokTokenSpec);
            // When SsoUtils.isValid rejects the new token against the full lifetime in
            // milliseconds, it is renewed to targetLifetime.
            if (!SsoUtils.isValid(actAsToken, TimeUnit.DAYS.toMillis(tokenLifetime))) {
                actAsToken = solutionTokenService.renewToken(actAsToken, targetLifetime);
            }
            return actAsToken;
        } catch (MalformedTokenException ex) {
            if (retry) {
                // The retry repeats both steps, including the password request, after the tenant's
                // state is cleared.
                cleanUpTenantInfo(tenant);
                return tryAcquireActAsToken(tenant, username, password, ssoEndpoint, false);
            } else {
                throw ex;
            }
        }
    }

    private TokenServiceHolder getSolutionTokenServiceHolder(SsoEndpoint ssoEndpoint, String tenant) {
        // Passing true selects the client that signs with the solution user's key.
        return getTokenServiceHolder(ssoEndpoint, tenant, true);
    }

    private TokenServiceHolder getTokenServiceHolder(SsoEndpoint ssoEndpoint, String tenant, boolean signed) {
        // For example, tenant "tenantA" with signed true gives "tenantA:true". cleanUpTenantInfo
        // removes entries by building the same strings.
        String key = tenant + ":" + signed;
        TokenServiceHolder tokenServiceHolder = null;
        // The lock makes the lookup and the insert one step, so concurrent callers share one
        // holder per key.
        synchronized (tokenServicePerTenant) {
            tokenServiceHolder = tokenServicePerTenant.get(key);
            if (null == tokenServiceHolder) {
                // The endpoint and provider are fixed in the holder when it is created.
                tokenServiceHolder = new TokenServiceHolder(tenant, ssoEndpoint, getHolderOfKeyConfigProvider(signed));
                tokenServicePerTenant.put(key, tokenServiceHolder);
            }
        }
        return tokenServiceHolder;
    }

    /**
     * Unsigned clients get the shared null provider. Signed clients get a provider that reads the
     * certificate handle each time a configuration is requested, which happens when
     * TokenServiceHolder builds a client.
     */
    private HolderOfKeyConfigProvider getHolderOfKeyConfigProvider(boolean signed) {
        if (!signed) {
            return NULL_HOLDER_OF_KEY_CONFIG_PROVIDER;
        } else {
            return new HolderOfKeyConfigProvider() {
                @Override
                public SecurityTokenServiceConfig.HolderOfKeyConfig getHolderOfKeyConfig() {
                    // The handle is read twice, once for the private key and once for the
                    // certificate; the third argument is null.
                    return new SecurityTokenServiceConfig.HolderOfKeyConfig(getSolutionUserCertificateHandle().getPrivateKey(),
                            getSolutionUserCertificateHandle().getCertificate(), null);
                }
            };

        }
    }

    /**
     * Uses the same lock-then-create pattern as getTokenServiceHolder, keyed by tenant only.
     */
    private SolutionSamlTokensHolder getSolutionSamlTokensHolder(SsoEndpoint ssoEndpoint, String tenant) {
        SolutionSamlTokensHolder solutionSamlTokensHolder = null;
        synchronized (solutionTokensPerTenant) {
            solutionSamlTokensHolder = solutionTokensPerTenant.get(tenant);
            if (null == solutionSamlTokensHolder) {
                solutionSamlTokensHolder = new SolutionSamlTokensHolder(tenant, ssoEndpoint);
                solutionTokensPerTenant.put(tenant, solutionSamlTokensHolder);
            }
        }
        return solutionSamlTokensHolder;
    }

    public void setSolutionUserCertificateHandle(CertificateHandle solutionUserCertificateHandle) {
        this.solutionUserCertificateHandle = solutionUserCertificateHandle;
    }

    /**
     * Returns the solution user certificate handle if present and NULL otherwise.
     */
    private CertificateHandle getSolutionUserCertificateHandle() {
        // The configuration is consulted only when no handle has been set. A handle is kept only
        // if exists() is true, so a missing one is looked up again on the next call.
        if (null == solutionUserCertificateHandle && null != configurationData) {
            CertificateHandle certificateHandle = configurationData.getSolutionUserCertificateHanlde();
            if (certificateHandle.exists()) {
                this.solutionUserCertificateHandle = certificateHandle;
            }
        }
        return solutionUserCertificateHandle;
    }

    /**
     * Takes days, the same unit as DEFAULT_TOKEN_LIFETIME.
     */
    public void setTokenLifetime(long tokenLifetime) {
        this.tokenLifetime = tokenLifetime;
    }

    public void setConfigurationData(ConfigurationData configurationData) {
        this.configurationData = configurationData;
    }

    /**
     * Reads the tenant's IdP configuration from the endpoint and returns its signing certificate
     * as the tenant's root certificates. An unknown tenant gives SsoAdminClientException.
     */
    private X509Certificate[] getRootCertificatesForTenant(String tenant,
            SsoEndpoint ssoEndpoint) {
        IDPConfiguration idpConfiguration = new LocalIdpMetadataSettingRetriever(ssoEndpoint)
                .getIdPConfiguration(tenant);
        if (idpConfiguration == null) {
            logger.warn("Tennat id " + tenant + " not found, while resolving root certificates.");
            throw new SsoAdminClientException("Can't resolve root certificates.");
        }
        return ArrayUtil.asArray(new X509Certificate[] {idpConfiguration
                .getSigningCertificate() });
    }

    /**
     * Resets everything cached for the tenant: root certificates, the solution token holder and
     * both the signed and unsigned client holders. The certificate map is concurrent, so only the
     * other two maps are locked.
     */
    private void cleanUpTenantInfo(String tenant) {
        certificatesPerTenant.remove(tenant);
        synchronized (solutionTokensPerTenant) {
            solutionTokensPerTenant.remove(tenant);
        }
        synchronized (tokenServicePerTenant) {
            tokenServicePerTenant.remove(tenant + ":" + true);
            tokenServicePerTenant.remove(tenant + ":" + false);
        }
    }

    /**
     * Holds one tenant's SecurityTokenService client. It does not expire on time; isExpired
     * rebuilds it when the tenant's root certificates change or are dropped.
     */
    private class TokenServiceHolder extends TemporalVariable<SecurityTokenService> {
        private final String tenant;
        private X509Certificate[] rootCertificates;
        private final SsoEndpoint ssoEndpoint;
        private final HolderOfKeyConfigProvider hokConfigProvider;

        @Override
        public SecurityTokenService newValue() {
            // Reuses the tenant's certificate holder or creates one. The certificates it returns
            // are stored so that isExpired can compare them with later refreshes.
            RootCertificatesHolder certificatesHolder = certificatesPerTenant.get(tenant);
            if (null == certificatesHolder) {
                certificatesHolder = new RootCertificatesHolder(tenant, ssoEndpoint);
                certificatesPerTenant.put(tenant, certificatesHolder);
            }
            this.rootCertificates = certificatesHolder.get();
            // With no root certificates no client is built, and the null certificates make
            // isExpired report the holder as expired.
            if (null == rootCertificates) {
                return null;
            }
            // The SSL trust chain is the endpoint's single certificate, and the URL is built from
            // the endpoint's host and port and the tenant.
            X509Certificate sslCertificate = ssoEndpoint.sslCertificate;
            URL clientUrl = WebssoUrlConstants.buildStsURL(ssoEndpoint.host, ssoEndpoint.port, tenant);
            X509Certificate[] sslChainArray = new X509Certificate[] { sslCertificate };

            SecurityTokenServiceConfig.ConnectionConfig connectionConfig = new SecurityTokenServiceConfig.ConnectionConfig(clientUrl, sslChainArray, null);
            // Each client gets its own single-thread executor. A signed provider adds the solution
            // user's key and certificate; the null provider adds none.
            SecurityTokenServiceConfig tokenServiceConfig = new SecurityTokenServiceConfig(connectionConfig, rootCertificates,
                    Executors.newSingleThreadExecutor(), hokConfigProvider.getHolderOfKeyConfig());
            return DefaultSecurityTokenServiceFactory.getSecurityTokenService(tokenServiceConfig);
        }

        @Override
        protected boolean isExpired() {
            if (super.isExpired()) {
                return true;
            }

            if (rootCertificates == null) {
                return true;
            }
            RootCertificatesHolder certificatesHolder = certificatesPerTenant.get(tenant);
            if (null == certificatesHolder) {
                return true;
            }
            try {
                // This get may fetch the certificates from the IdP again once the holder's
                // ten-minute period has passed.
                X509Certificate[] refreshedCerts = certificatesHolder.get();
                return !certificateSetsEquals(rootCertificates, refreshedCerts);
            } catch (Exception e) {
                logger.error("" + e, e);
                return false;
            }
        }

        /**
         * Compares the arrays regardless of order: [A, B] against [B, A] is equal. Only membership
         * is checked, so [A, A] against [A, B] also counts as equal because both have length 2.
         */
        private boolean certificateSetsEquals(X509Certificate[] cached, X509Certificate[] refreshed) {
            if (cached == refreshed) {
                return true;
            }
            if (cached == null || refreshed == null) {
                return false;
            }

            int length = cached.length;
            if (length != refreshed.length) {
                return false;
            }
            // The set relies on X509Certificate equality, which compares the certificates' encoded
            // forms.
            Set<X509Certificate> certificates = new HashSet<>();
            certificates.addAll(Arrays.asList(refreshed));
            for (int i = 0; i < length; i++) {
                if (!certificates.contains(cached[i])) {
                    return false;
                }
            }
            return true;
        }

        public TokenServiceHolder(String tenant, SsoEndpoint ssoEndpoint, HolderOfKeyConfigProvider hokConfigProvider) {
            super(-1); //never expires
            this.tenant = tenant;
            this.ssoEndpoint = ssoEndpoint;
            this.hokConfigProvider = hokConfigProvider;
        }
    }

    /**
     * Caches one tenant's root signing certificates from IdP metadata and refreshes them on a
     * fixed period.
     */
    private class RootCertificatesHolder extends TemporalVariable<X509Certificate[]> {
        /**
         * 10 * 60 * 1000 = 600,000 milliseconds.
         */
        private static final int AUTO_REFRESH_REMOTE_CERTIFICATES_TIME_MILLIS = 10 * 60 * 1000;

        private final String tenant;
        private SsoEndpoint ssoEndpoint;

        public RootCertificatesHolder(String tenant, SsoEndpoint ssoEndpoint) {
            super(AUTO_REFRESH_REMOTE_CERTIFICATES_TIME_MILLIS); //update every 10 minutes
            this.tenant = tenant;
            this.ssoEndpoint = ssoEndpoint;
        }

        @Override
        public boolean isEmpty() {
            return value == null || value.length == 0;
        }

        @Override
        public X509Certificate[] newValue() {
            return getRootCertificatesForTenant(tenant, ssoEndpoint);
        }

    }

    /**
     * Caches the tenant's solution token, obtained by certificate through the signed client.
     */
    private class SolutionSamlTokensHolder extends TemporalVariable<SamlToken> {
        private SamlToken samlToken;
        private final String tenant;
        private final SsoEndpoint ssoEndpoint;
        /**
         * Kept so that isExpired can drop the token once its client holder is rebuilt.
         */
        private TokenServiceHolder tokenServiceHolder;

        public SolutionSamlTokensHolder(String tenant, SsoEndpoint ssoEndpoint) {
            super(-1); //never expires
            this.tenant = tenant;
            this.ssoEndpoint = ssoEndpoint;
        }

        @Override
        public SamlToken newValue() {
            try {
                tokenServiceHolder = getSolutionTokenServiceHolder(ssoEndpoint, tenant);
                SecurityTokenService tokenService = tokenServiceHolder.get();
                TokenSpec tokenSpec = new TokenSpec.Builder(SsoUtils.computeTokenLifetime(TimeUnit.DAYS.toSeconds(tokenLifetime)))
                        .renewable(true)
                        .delegationSpec(new TokenSpec.DelegationSpec(true))
                        .createTokenSpec();
                samlToken = tokenService.acquireTokenByCertificate(tokenSpec);
                return samlToken;
            } catch (com.vmware.vim.sso.client.exception.AuthenticationFailedException e) {
                throw new AuthenticationFailedException(e);
            } catch (com.vmware.vim.sso.client.exception.InternalError |
                    ServerCommunicationException |
                    ServerSecurityException |
                    RequestExpiredException |
                    TimeSynchronizationException |
                    InvalidTokenException |
                    TokenRequestRejectedException |
                    CertificateValidationException e) {
                throw new STSAdapterException(e);
            }
        }

        @Override
        protected boolean isExpired() {
            if (super.isExpired()) {
                return true;
            }

            // Checking the client holder may itself refresh the tenant's root certificates and,
            // when they changed, force a new token.
            if (null != tokenServiceHolder && !tokenServiceHolder.isExpired()) {
                if (!SsoUtils.isValid(samlToken)) { // invalidate if required
                    return true;
                }
                return false;
            }

            return true;
        }
    }

    @Override
    public boolean isConfigured() {
        return getSolutionUserCertificateHandle() != null && getSolutionUserCertificateHandle().exists();
    }

    @Override
    public Authentication localSolutionAuthentication(Tenant tenant, SsoEndpoint ssoEndpoint) {
        return new SolutionSsoAuthentication(tenant, ssoEndpoint, getSolutionUserCertificateHandle()
                .getPrivateKey(), null);
    }

    @Override
    public Authentication localSolutionAuthenticationWithDelegationFor(Tenant tenant, String ownerId,
            SsoEndpoint ssoEndPoint) {
        return new SolutionSsoAuthentication(tenant, ssoEndPoint, getSolutionUserCertificateHandle().getPrivateKey(),
                createDelegationTokenSpec(ownerId));
    }

    /**
     * Returns {@code Authentication} able to sign with certificate and provide act-as token
     * from token provided in TokenHolder. If no valid token present in TokenHolder throws {@code IllegalStateException}.
     */
    @Override
    public Authentication propagatingAuthenticationWithDelegationFor(TokenHolder tokenHolder, String ownerId, SsoEndpoint ssoEndPoint) {
        // Fails fast before contacting SSO when the holder's token is not valid.
        if (!SsoUtils.isValid(tokenHolder.getToken())) {
            throw new IllegalStateException("No active securityContext");
        }

        // Uses the private Tenant overload, which may return the bearer token itself or a cached
        // act-as token.
        SamlToken actAsToken = acquireActAsToken(tokenHolder.getTenant(), ssoEndPoint, tokenHolder.getToken());
        return new PropagatingSsoAuthentication(tokenHolder.getTenant(), ssoEndPoint, actAsToken, getSolutionUserCertificateHandle()
                .getPrivateKey(), ownerId == null ? null : createDelegationTokenSpec(ownerId));
    }

    public void setActAsTokenCache(SoftExpirableCache<TokenHolder> actAsTokenCache) {
        this.actAsTokenCache = actAsTokenCache;
    }

    /**
     * Returns the bearer token unchanged when it is already confirmed by the solution user's
     * certificate. Otherwise it uses the cache when one is set, or always fetches when it is not.
     */
    private SamlToken acquireActAsToken(Tenant tenant, SsoEndpoint ssoEndPoint, SamlToken bearerToken) {
        X509Certificate confirmationCertificate = bearerToken.getConfirmationCertificate();
        if (getSolutionUserCertificateHandle().getCertificate().equals(confirmationCertificate)) {
            return bearerToken;
        }
        if (null == actAsTokenCache) {
            return doAcquireActAsToken(tenant, ssoEndPoint, bearerToken).getToken();
        }

        TokenHolder tokenHolder = null;
        String key = generateKey(bearerToken, tenant.getName());
        SoftExpirableCache.ExpirableValueWrapper<TokenHolder> wrapper = actAsTokenCache.get(key);
        // A new token is fetched when there is no entry, when the wrapper no longer holds a value,
        // or when the cached token fails SsoUtils.isValid; the result replaces the entry.
        if (wrapper == null || (tokenHolder = wrapper.get()) == null || !SsoUtils.isValid(tokenHolder.getToken())) {
            logger.trace("Requesting new actAsToken [{}] ...", key);
            tokenHolder = doAcquireActAsToken(tenant, ssoEndPoint, bearerToken);
            actAsTokenCache.put(key, tokenHolder);
            logger.trace("ActAs Token acquired and cached for [{}]", key);
        }
        return tokenHolder.getToken();
    }

    private TokenHolder doAcquireActAsToken(Tenant tenant, SsoEndpoint ssoEndPoint, SamlToken bearerToken) {
        // Goes through the public overload, so the exception mapping and the one retry on
        // malformed tokens also apply here.
        SamlToken actAsToken = acquireActAsToken(bearerToken, tenant.getName(), ssoEndPoint);
        return new TokenHolder(tenant, actAsToken);
    }

    /**
     * Builds the cache key as the subject's toString, then "/", then the tenant name, for example
     * "<subject>/tenantA".
     */
    private String generateKey(SamlToken token, String tenantName) {
        StringBuilder sb = new StringBuilder();
        PrincipalId principal = token.getSubject();
        sb.append(principal.toString());
        sb.append("/");
        sb.append(tenantName);
        return sb.toString();

    }

    /**
     * A blank principal gives null, meaning no delegation. Otherwise the token is delegable to
     * that principal for tokenLifetime days in seconds, 7,776,000 for 90, without passing through
     * computeTokenLifetime.
     */
    private TokenSpec createDelegationTokenSpec(String solutionPrincipal) {
        if (StringUtil.isBlank(solutionPrincipal)) {
            return null;
        }
        return new TokenSpec.Builder(TimeUnit.DAYS.toSeconds(tokenLifetime))
                .renewable(true)
                .delegationSpec(new TokenSpec.DelegationSpec(true, solutionPrincipal))
                .createTokenSpec();
    }

    /**
     * Makes a client built with it send requests without a holder-of-key signature.
     */
    private static class NullHolderOfKeyConfigProvider implements HolderOfKeyConfigProvider {
        @Override
        public SecurityTokenServiceConfig.HolderOfKeyConfig getHolderOfKeyConfig() {
            return null;
        }
    }

    /**
     * Shares delegate-token logic between the solution and propagating authentications; subclasses
     * supply getHoKToken.
     */
    private abstract class BaseSolutionSsoAuthentication extends BaseSsoAuthentication {
        private final TokenSpec tokenSpec;
        private SamlToken delegateToken;
        private final Tenant tenant;
        private final SsoEndpoint ssoEndpoint;

        public BaseSolutionSsoAuthentication(Tenant tenant, SsoEndpoint ssoEndpoint, PrivateKey tokenOwnerKey, TokenSpec tokenSpec) {
            // The outer instance's chunk size is read once, when the object is built.
            super(tokenOwnerKey, SamlTokenService.this.tokenAuthHeaderChunkSize);
            this.tenant = tenant;
            this.ssoEndpoint = ssoEndpoint;
            this.tokenSpec = tokenSpec;
        }

        /**
         * With no spec there is no delegation. The holder-of-key token is reused when it already
         * names the target, either as the last delegate in its chain or as its subject. Otherwise
         * a delegate token is acquired and kept until it fails SsoUtils.isValid.
         */
        @Override
        public SamlToken getDelegateToken() {
            if (null == tokenSpec) {
                return null;
            }
            SamlToken hokToken = getHoKToken();

            // The target comes from the principal given to createDelegationTokenSpec.
            String targetDelegate = tokenSpec.getDelegationSpec().getDelegateTo();
            List<SamlToken.TokenDelegate> delegationChain = hokToken.getDelegationChain();
            if (!delegationChain.isEmpty()) {
                SamlToken.TokenDelegate lastDelegate = delegationChain.get(delegationChain.size() - 1);
                if (targetDelegate.equals(lastDelegate.getSubject().getName())) {
                    return hokToken;
                }
            }
            if (targetDelegate.equals(hokToken.getSubject().getName())) {
                return hokToken;
            }
            if (!SsoUtils.isValid(delegateToken)) {
                // getHoKToken is called again here, so a propagating authentication may renew its
                // token before delegating.
                delegateToken = acquireDelegateToken(getHoKToken(), tokenSpec, getTenant().getName(), getSsoEndpoint());
            }
            return delegateToken;
        }

        protected Tenant getTenant() {
            return tenant;
        }

        protected SsoEndpoint getSsoEndpoint() {
            return ssoEndpoint;
        }
    }

    /**
     * Uses the tenant's cached solution token as the holder-of-key token.
     */
    private class SolutionSsoAuthentication extends BaseSolutionSsoAuthentication {

        public SolutionSsoAuthentication(Tenant tenant, SsoEndpoint ssoEndpoint, PrivateKey tokenOwnerKey, TokenSpec tokenSpec) {
            super(tenant, ssoEndpoint, tokenOwnerKey, tokenSpec);
        }

        @Override
        public SamlToken getHoKToken() {
            return acquireSolutionToken(getTenant().getName(), getSsoEndpoint());
        }

    }

    /**
     * Uses an act-as token taken from a user's bearer token as the holder-of-key token.
     */
    private class PropagatingSsoAuthentication extends BaseSolutionSsoAuthentication {
        private SamlToken actAsHoKToken;

        public PropagatingSsoAuthentication(Tenant tenant, SsoEndpoint ssoEndpoint, SamlToken actAsHoKToken, PrivateKey tokenOwnerKey,
                TokenSpec tokenSpec) {
            super(tenant, ssoEndpoint, tokenOwnerKey, tokenSpec);
            this.actAsHoKToken = actAsHoKToken;
        }

        @Override
        public SamlToken getHoKToken() {
            // An invalid act-as token is renewed through the signed client, and the renewed token
            // replaces the field for later calls.
            if (!SsoUtils.isValid(actAsHoKToken)) {
                actAsHoKToken = renewHoKToken(actAsHoKToken, getTenant().getName(), getSsoEndpoint());
            }
            return actAsHoKToken;
        }

        @Override
        public SamlToken getDelegateToken() {
            return super.getDelegateToken();
        }
    }

    @Override
    public boolean supports(SsoEndpoint ssoEndpoint) {
        // Takes part when the current credentials are a SamlToken, or when there are none and the
        // endpoint is not marked REST.
        Object credentials = securityContextProvider.getCredentials();
        return credentials instanceof SamlToken || (credentials == null && !ssoEndpoint.isRest);
    }

    @Override
    public boolean supports(TokenHolder tokenHolder) {
        return tokenHolder.getToken() instanceof SamlToken;
    }

    @Override
    public SamlToken acquireActAsToken(TokenHolder holder, SsoEndpoint ssoEndpoint) {
        return acquireActAsToken(holder.<SamlToken>getToken(), holder.getTenant().getName(), ssoEndpoint);
    }

    @Override
    public SamlToken renewHoKToken(TokenHolder holder, SsoEndpoint ssoEndpoint) {
        return renewHoKToken(holder.<SamlToken>getToken(), holder.getTenant().getName(), ssoEndpoint);
    }

    @Override
    public Date getExpirationTime(TokenHolder tokenHolder) {
        // Fails with IllegalArgumentException from Spring's Assert when the holder is null or its
        // token is not a SamlToken.
        Assert.notNull(tokenHolder);
        Assert.isInstanceOf(SamlToken.class, tokenHolder.getToken());
        return ((SamlToken) tokenHolder.getToken()).getExpirationTime();
    }

    @Override
    public String serializeToken(TokenHolder tokenHolder) {
        Assert.notNull(tokenHolder);
        Assert.isInstanceOf(SamlToken.class, tokenHolder.getToken());

        SamlToken token = (SamlToken) tokenHolder.getToken();
        // The token is serialized as its SAML XML.
        return token.toXml();
    }

    @Override
    public String getPrincipal(TokenHolder tokenHolder) {
        Assert.notNull(tokenHolder);
        Assert.isInstanceOf(SamlToken.class, tokenHolder.getToken());

        SamlToken token = (SamlToken) tokenHolder.getToken();
        PrincipalId principalId = token.getSubject();
        // Rebuilds the subject as this platform's PrincipalId from name and domain and returns its
        // lower-cased string form.
        return new com.vmware.vcac.platform.rest.data.PrincipalId(principalId.getName(), principalId.getDomain()).asLowerCasedString();
    }

    @Override
    public TokenHolder acquireUserToken(String tenant, String username, String password, SsoEndpoint ssoEndpoint) {
        // All four arguments are required; the act-as token is then fetched with the password
        // flow, which allows one retry.
        Assert.notNull(tenant);
        Assert.notNull(username);
        Assert.notNull(password);
        Assert.notNull(ssoEndpoint);
        SamlToken actAsToken = acquireActAsToken(tenant, username, password, ssoEndpoint);

        return new TokenHolder(new Tenant(tenant), actAsToken);
    }

    /**
     * Reads IdP metadata for a tenant from this endpoint, trusting the endpoint's SSL certificate.
     */
    private static class LocalIdpMetadataSettingRetriever extends AbstractIdpMetadataSettingRetriever {
        private final SsoEndpoint ssoEndPoint;

        public LocalIdpMetadataSettingRetriever(SsoEndpoint ssoEndPoint) {
            this.ssoEndPoint = ssoEndPoint;
        }

        @Override
        public IDPConfiguration getIdPConfiguration(String tenant) {
            try {
                // The URI has only the host and port set; URISyntaxException is rethrown
                // unchecked.
                return doGetIdPConfiguration(tenant,
                        new URIBuilder().setHost(ssoEndPoint.host).setPort(ssoEndPoint.port).build(),
                        ssoEndPoint.sslCertificate);
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void setTokenAuthHeaderChunkSize(int tokenAuthHeaderChunkSize) {
        this.tokenAuthHeaderChunkSize = tokenAuthHeaderChunkSize;
    }

    /**
     * Lets each TokenServiceHolder get its holder-of-key configuration when it builds the client;
     * a null result gives an unsigned client.
     */
    private interface HolderOfKeyConfigProvider {
        SecurityTokenServiceConfig.HolderOfKeyConfig getHolderOfKeyConfig();
    }

}
