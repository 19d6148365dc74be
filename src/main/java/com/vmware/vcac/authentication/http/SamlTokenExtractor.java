/*
 * Validates SAML tokens for a tenant against that tenant's IdP signing certificate and returns the
 * parsed SamlToken. Tokens arrive in one of three forms: signed Authorization headers on an HTTP
 * request, a DOM element, or XML text. The header path verifies the whole request through a
 * per-tenant AuthVerifier kept in a cache. The other paths parse directly with one shared token
 * factory. Every path looks up the certificate through the setting manager and, on a parse or
 * verification failure, calls tenantRemoved on it and tries exactly once more. The verifier cache
 * must be injected or created in afterPropertiesSet before any header is verified.
 */
package com.vmware.vcac.authentication.http;

import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.identity.websso.client.WebssoClientException;
import com.vmware.vcac.authentication.http.idp.IdPMetadataSettingManager;
import com.vmware.vcac.platform.security.scope.SoftExpirableCache;
import com.vmware.vcac.platform.util.ArrayUtil;
import com.vmware.vim.sso.admin.util.CertificateUtil;
import com.vmware.vim.sso.client.ConfirmationType;
import com.vmware.vim.sso.client.DefaultTokenFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SamlTokenFactory;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.MalformedTokenException;
import com.vmware.vim.sso.http.AuthException;
import com.vmware.vim.sso.http.AuthVerifier;
import com.vmware.vim.sso.http.Request;
import com.vmware.vim.sso.http.impl.FixedAuthVerifierImpl;
import com.vmware.vim.sso.http.impl.InternalSamlDecoder;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.cache.Cache;
import org.springframework.util.Assert;
import org.w3c.dom.Element;

public class SamlTokenExtractor implements InitializingBean, CafeTokenExtractor<SamlToken> {

    public static final Logger logger = LoggerFactory.getLogger(SamlTokenExtractor.class);

    /**
     * Defaults, in seconds, for how old a signed request may be and how much clock skew is
     * accepted. The setters replace them, but verifiers already cached keep the values they were
     * built with.
     */
    private static final int MAX_REQUEST_AGE_SEC = 60;
    private static final int CLOCK_TOLERANCE_SEC = 60;
    /**
     * Entry limit for the default verifier cache, which holds one entry per tenant name.
     */
    private static final int MAX_NUMBER_OF_TENANTS_IN_CACHE = 200;

    /**
     * 24 hours in milliseconds (86,400,000), passed for all three time arguments of the default
     * cache.
     */
    private static final long EVENTUAL_CACHE_EXPIRATIONT_TIME = TimeUnit.HOURS.toMillis(24);

    /**
     * Maps tenant name to AuthVerifier; it is either injected through the setter or created in
     * afterPropertiesSet.
     */
    private Cache authenticationVerifierCache;
    private final IdPMetadataSettingManager settingManager;
    private int clockToleranceSec = CLOCK_TOLERANCE_SEC;
    private int maxRequestAgeSec = MAX_REQUEST_AGE_SEC;

    /**
     * Created once and shared by the direct parsing paths and by every verifier built in
     * getVerifier.
     */
    private final SamlTokenFactory tokenFactory;

    public SamlTokenExtractor(IdPMetadataSettingManager settingManager) {
        Assert.notNull(settingManager, "'IdPMetadataSettingManager' must not be null.");
        this.settingManager = settingManager;
        tokenFactory = new DefaultTokenFactory();
    }

    /**
     * Returns null rather than failing when the request has no Authorization header or the first
     * one does not start with SIGN, so the request is left for other handling.
     */
    public SamlToken extractSamlToken(HttpServletRequest servletRequest, String tenant) throws SamlAuthenticationException {

        final String[] headers = RequestUtils.getAuthorizationHeaders(servletRequest);
        if (ArrayUtil.isNullOrEmpty(headers)) {
            return null;
        }

        if (!isSamlBasedAuthentication(headers)) {
            return null;
        }

        // Verification works on the SSO Request view; the wrapper also buffers the body so it can
        // be read more than once.
        ServiceHttpServletRequestWrapper request;
        if (!(servletRequest instanceof Request)) {
            request = new ServiceHttpServletRequestWrapper(servletRequest);
        } else {
            request = (ServiceHttpServletRequestWrapper) servletRequest;
        }

        // Passing true allows one retry with refreshed tenant settings if verification fails.
        SamlToken token = extractToken(headers, request, tenant, servletRequest, true);
        String username = token.getSubject().getName();
        if (logger.isDebugEnabled()) {
            logger.debug("Token Authentication Authorization header found for user '" + username + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }

        return token;
    }

    public SamlToken extractSamlToken(Element tokenRoot, String tenant) throws SamlAuthenticationException {

        SamlToken samlToken = null;
        try {
            samlToken = tryParseToken(tokenRoot, tenant, true);

        } catch (WebssoClientException e) {
            throw new SamlAuthenticationException(e.getMessage(), e);
        } catch (InvalidTokenException e) {
            throw new SamlAuthenticationException(e.getMessage(), e);
        }
        return samlToken;
    }

    /**
     * Parses a DOM token. A MalformedTokenException on the first try calls tenantRemoved for the
     * tenant and parses once more with retry false, so a second failure propagates. Other
     * exceptions are not retried.
     */
    private SamlToken tryParseToken(Element tokenRoot, String tenant, boolean retry)
            throws WebssoClientException, InvalidTokenException {
        SamlToken samlToken = null;
        try {
            X509Certificate[] trustedRootCertificates = getRootCertificatesForTenant(tenant);

            logger.debug("Call SSO token factory to parse root element containing the SAML token.Clock tolerance used: {}", clockToleranceSec);
            samlToken = tokenFactory.parseToken(tokenRoot, trustedRootCertificates, clockToleranceSec);

            logger.debug("SSO token factory successfully parsed root element containing the SAML token.");
        } catch (MalformedTokenException e) {
            if (retry) {
                logger.debug("Retrying parse token");
                settingManager.tenantRemoved(tenant);
                samlToken = tryParseToken(tokenRoot, tenant, false);
            } else {
                throw e;
            }
        }
        return samlToken;
    }

    /**
     * The first argument goes to the string parser as token XML; the checked SSO exceptions are
     * mapped to SamlAuthenticationException.
     */
    @Override
    public SamlToken extractToken(String tokenXml, String tenant) throws SamlAuthenticationException {
        SamlToken samlToken = null;
        try {
            samlToken = tryParseToken(tenant, tokenXml, true);
        } catch (WebssoClientException e) {
            throw new SamlAuthenticationException(e.getMessage(), e);
        } catch (InvalidTokenException e) {
            throw new SamlAuthenticationException(e.getMessage(), e);
        }
        return samlToken;
    }

    /**
     * Uses the same header gate as extractSamlToken, but decodes the headers into token text and
     * parses it without a per-request verifier.
     */
    public SamlToken extractBearerSamlToken(HttpServletRequest servletRequest, String tenant) throws SamlAuthenticationException {
        try {
            final String[] headers = RequestUtils.getAuthorizationHeaders(servletRequest);
            if (ArrayUtil.isNullOrEmpty(headers)) {
                return null;
            }

            if (!isSamlBasedAuthentication(headers)) {
                return null;
            }

            String token = InternalSamlDecoder.decode(headers);

            SamlToken samlToken = tryParseToken(tenant, token, true);

            // Any confirmation type other than BEARER is rejected, even after a successful parse.
            if (samlToken.getConfirmationType() != ConfirmationType.BEARER) {
                throw new SamlAuthenticationException("Not a Bearer token recieved for subject:" + samlToken.getSubject());
            }

            return samlToken;

        } catch (WebssoClientException e) {
            throw new SamlAuthenticationException(e.getMessage(), e);
        } catch (InvalidTokenException e) {
            throw new SamlAuthenticationException(e.getMessage(), e);
        }
    }

    private SamlToken tryParseToken(String tenant, String token, boolean retry) throws WebssoClientException, InvalidTokenException {
        SamlToken samlToken = null;
        try {
            X509Certificate[] trustedRootCertificates = getRootCertificatesForTenant(tenant);

            logger.debug("Clock tolerance used: {}", clockToleranceSec);
            samlToken = tokenFactory.parseToken(token, trustedRootCertificates, clockToleranceSec);
        } catch (MalformedTokenException e) {
            if (retry) {
                logger.debug("Retrying parse token");
                // Drop the tenant's cached IdP settings and try once more.
                settingManager.tenantRemoved(tenant);
                samlToken = tryParseToken(tenant, token, false);
            } else {
                throw e;
            }
        }
        return samlToken;
    }

    /**
     * Only the first header is checked: {"SIGN ...", "Bearer x"} gives true and {"Bearer x"} gives
     * false. Callers reject a null or empty array first, so headers[0] exists.
     */
    private boolean isSamlBasedAuthentication(String[] headers) {

        if (headers[0].startsWith("SIGN")) {
            return true;
        }
        return false;
    }

    /**
     * Verifies the request and headers through the tenant's cached verifier. IOException and
     * WebssoClientException are not retried. IllegalStateException, IllegalArgumentException or
     * AuthException on the first call trigger tenantRemoved and eviction of the tenant's verifier,
     * then one more attempt. That attempt builds a new verifier from certificates fetched again.
     */
    private SamlToken extractToken(String[] headers, Request request, String tenant, HttpServletRequest httpServletRequest,
            boolean retry) throws SamlAuthenticationException {
        SamlToken samlToken;
        try {
            samlToken = getVerifier(tenant).verifyToken(request, headers);
        } catch (IOException | WebssoClientException e) {
            throw new SamlAuthenticationException(e.getMessage(), e);
        } catch (IllegalStateException | IllegalArgumentException | AuthException e) {
            if (retry) {
                logger.debug("Retrying extract token");
                settingManager.tenantRemoved(tenant);
                authenticationVerifierCache.evict(tenant);
                samlToken = extractToken(headers, request, tenant, httpServletRequest, false);
            } else {
                throw new SamlAuthenticationException(e.getMessage(), e);
            }
        }
        return samlToken;
    }

    private AuthVerifier getVerifier(String tenant) throws WebssoClientException {
        // Fetch the auth verifier from our cache; if it's not there (or the verifier is null), create
        // a verifier with fresh certs and store it in the cache.
        AuthVerifier verifier = null;
        final Cache.ValueWrapper valueWrapper = authenticationVerifierCache.get(tenant);
        if (valueWrapper == null || (verifier = (AuthVerifier) valueWrapper.get()) == null) {
            X509Certificate[] ssoCerts = getRootCertificatesForTenant(tenant);

            // The verifier captures the current clockToleranceSec and maxRequestAgeSec; later
            // setter calls only reach verifiers built after an eviction.
            verifier = new FixedAuthVerifierImpl(ssoCerts, clockToleranceSec, maxRequestAgeSec, tokenFactory);

            authenticationVerifierCache.put(tenant, verifier);
        }
        return verifier;
    }

    /**
     * The trusted roots are built from the tenant's single IdP signing certificate. A null
     * configuration becomes a WebssoClientException, which the parse retries do not catch, so an
     * unknown tenant fails without a retry.
     */
    private X509Certificate[] getRootCertificatesForTenant(String tenant) throws WebssoClientException {

        // Get or create the IdP configuration for the tenant...
        IDPConfiguration idpConfiguration = settingManager.getOrCreateIdPConfigurationIfNeeded(tenant);

        if (idpConfiguration == null) {
            logger.info("Tennat id " + tenant + " not found.");
            throw new WebssoClientException();
        }

        // The guard avoids computing the certificate fingerprint when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Validating token with certificate {} ({}).", idpConfiguration.getSigningCertificate()
                    .getSubjectDN(), CertificateUtil.calculateFingerprint(idpConfiguration.getSigningCertificate()));
        }

        return ArrayUtil
                .asArray(new X509Certificate[] { idpConfiguration.getSigningCertificate() });
    }

    public void setClockToleranceSec(int clockToleranceSec) {
        this.clockToleranceSec = clockToleranceSec;
    }

    public void setMaxRequestAgeSec(int maxRequestAgeSec) {
        this.maxRequestAgeSec = maxRequestAgeSec;
    }

    /**
     * Returns the int tolerance in seconds, widened to long.
     */
    public long getClockTolerance() {
        return this.clockToleranceSec;
    }

    public void setAuthenticationVerifierCache(Cache authenticationVerifierCache) {
        this.authenticationVerifierCache = authenticationVerifierCache;
    }

    public Cache getAuthenticationVerifierCache() {
        return this.authenticationVerifierCache;
    }

    /**
     * Creates the default cache only when none was injected; the header path dereferences the
     * cache on its first call.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        if (authenticationVerifierCache == null) {
            authenticationVerifierCache = new SoftExpirableCache<>(
                    MAX_NUMBER_OF_TENANTS_IN_CACHE,
                    EVENTUAL_CACHE_EXPIRATIONT_TIME,
                    EVENTUAL_CACHE_EXPIRATIONT_TIME,
                    EVENTUAL_CACHE_EXPIRATIONT_TIME);
        }
    }
}
