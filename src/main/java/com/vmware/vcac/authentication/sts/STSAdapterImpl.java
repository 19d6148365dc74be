/*
 * Talks to a SAML security token service for one tenant, issuing solution, holder-of-key,
 * delegated and bearer tokens and renewing holder-of-key tokens. Each public operation builds a
 * fresh SecurityTokenService through createSolutionTokenService. That service combines the STS
 * URL, the trusted server SSL certificate, the tenant IdP's signing certificate fetched through
 * webssoTemplate and, when given, the caller's certificate handle as holder-of-key material.
 * Default lifetimes come from tokenLifetime, in days, converted to seconds. Client failures are
 * translated at this layer: the client's AuthenticationFailedException becomes this package's
 * AuthenticationFailedException, and the listed SSO client errors become STSAdapterException.
 */
package com.vmware.vcac.authentication.sts;

import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.vcac.authentication.saml.support.SsoUtils;
import com.vmware.vcac.platform.security.CertificateHandle;
import com.vmware.vcac.platform.security.SecureClientHttpRequestFactory;
import com.vmware.vcac.platform.security.support.IdpUtils;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.RequestExpiredException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.ServerSecurityException;
import com.vmware.vim.sso.client.exception.SsoException;
import com.vmware.vim.sso.client.exception.TimeSynchronizationException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import org.springframework.web.client.RestTemplate;

/**
 * Adapter class for STS offered security related services
 */
public class STSAdapterImpl implements STSAdapter {

    /**
     * Default time period (in days) a token is valid from the time it is issued.
     */
    public static final long DEFAULT_TOKEN_LIFETIME = 90;
    /**
     * Five minutes in seconds, 5 * 60 = 300. Used only for the bearer tokens issued by
     * acquireToken.
     */
    private static final long DEFAULT_BEARER_LIFETIME_SECONDS = 5/* 5 minutes */ * 60 /* seconds in a minutes */;

    /**
     * Measured in days, not seconds, and converted on each request: the default of 90 gives 90 *
     * 86400 = 7,776,000 seconds. The setter does no range check and affects only later requests.
     */
    private long tokenLifetime = DEFAULT_TOKEN_LIFETIME;

    private final URL stsServiceUrl;
    private final RestTemplate webssoTemplate;
    private final String tenant;
    private final X509Certificate sslCertificate;

    /**
     * All public constructors end here. The SSL certificate is stored for trusting STS
     * connections, separately from the one already configured into webssoTemplate.
     */
    private STSAdapterImpl(URL stsServiceUrl, String tenant,
            RestTemplate webssoTemplate, X509Certificate sslCertificate) {

        this.stsServiceUrl = stsServiceUrl;
        this.tenant = tenant;
        this.webssoTemplate = webssoTemplate;
        this.sslCertificate = sslCertificate;
    }

    /**
     * @param stsServiceUrl url of the sts server base ("https://platformHost:port/")
     * @param tenant tenant name
     * @param x509Certificate server ssl cert (sso/sts server)
     */
    public STSAdapterImpl(URL stsServiceUrl, String tenant,
            final X509Certificate x509Certificate) {

        // The same certificate configures the RestTemplate used for IdP lookups and is later
        // trusted for STS connections.
        this(stsServiceUrl, tenant,
                new RestTemplate(new SecureClientHttpRequestFactory(x509Certificate)), x509Certificate);
    }

    public STSAdapterImpl(URL stsServiceUrl, String tenant,
        final CertificateHandle sslCertHandle) {

        // The handle configures the RestTemplate's request factory, and its certificate becomes
        // the trusted STS server certificate.
        this(stsServiceUrl, tenant,
            new RestTemplate(new SecureClientHttpRequestFactory(sslCertHandle)),
            sslCertHandle.getCertificate());
    }

    /**
     * Get the number of days a token is valid from the time it is issued.
     * @see #DEFAULT_TOKEN_LIFETIME
     */
    public long getTokenLifetime() {
        return tokenLifetime;
    }

    public void setTokenLifetime(final long tokenLifetime) {
        this.tokenLifetime = tokenLifetime;
    }

    @Override
    public SamlToken acquireSolutionToken(CertificateHandle solutionCertHandle) {
        try {
            SecurityTokenService securityTokenService = createSolutionTokenService(solutionCertHandle);

            // Authenticates with the solution certificate itself. The requested lifetime is
            // tokenLifetime days in seconds, passed through SsoUtils.computeTokenLifetime.
            return securityTokenService.acquireTokenByCertificate(
                    new TokenSpec.Builder(SsoUtils.computeTokenLifetime(TimeUnit.DAYS.toSeconds(this.tokenLifetime))).createTokenSpec());

        } catch (com.vmware.vim.sso.client.exception.AuthenticationFailedException e) {
            // The qualified name catches the SSO client's exception. The unqualified type thrown
            // is this package's AuthenticationFailedException, which wraps it.
            throw new AuthenticationFailedException(e);
        } catch (com.vmware.vim.sso.client.exception.InternalError
                | ServerCommunicationException | ServerSecurityException
                | RequestExpiredException
                | TimeSynchronizationException
                | InvalidTokenException | TokenRequestRejectedException
                | CertificateValidationException e) {
            
            // Listed client failures are wrapped without a message, so the cause carries all the
            // detail.
            throw new STSAdapterException(e);
        }
    }

    @Override
    public SamlToken acquireActAsToken(SamlToken bearerToken, CertificateHandle certificateHandle) {
        try {
            SecurityTokenService securityTokenService = createSolutionTokenService(certificateHandle);

            /* short lived, then renewed to the needed lifetime */
            final TokenSpec hokTokenSpec = new TokenSpec.Builder(
                    SsoUtils.computeTokenLifetime(TimeUnit.MINUTES.toSeconds(5)))
                    .delegationSpec(new TokenSpec.DelegationSpec(bearerToken,
                            true)).renewable(true).createTokenSpec();

            // The spec is renewable and carries the bearer token in its delegation spec. Renewable
            // is required because renewToken is called on this token right away.
            final SamlToken samlToken = securityTokenService
                    .acquireTokenByCertificate(hokTokenSpec);

            // This is a second round trip. If renewal fails, the short-lived token is discarded
            // and the mapped exception is thrown.
            return securityTokenService.renewToken(
                    samlToken,
                    SsoUtils.computeTokenLifetime(TimeUnit.DAYS
                            .toSeconds(this.tokenLifetime)));

        } catch (com.vmware.vim.sso.client.exception.AuthenticationFailedException e) {
            throw new AuthenticationFailedException(e);
        } catch (com.vmware.vim.sso.client.exception.InternalError
                | ServerCommunicationException | ServerSecurityException
                | RequestExpiredException
                | TimeSynchronizationException
                | InvalidTokenException | TokenRequestRejectedException
                | CertificateValidationException e) {
            
            throw new STSAdapterException(e);
        }
    }
    
    @Override
    public SamlToken renewHoKToken(SamlToken hokToken, CertificateHandle certificateHandle) {
        try {
            SecurityTokenService securityTokenService = createSolutionTokenService(certificateHandle);
            // The renewed lifetime is again tokenLifetime days, whatever lifetime the token had
            // before.
            return securityTokenService.renewToken(
                    hokToken,
                    SsoUtils.computeTokenLifetime(TimeUnit.DAYS
                            .toSeconds(this.tokenLifetime)));

        } catch (com.vmware.vim.sso.client.exception.AuthenticationFailedException e) {
            throw new AuthenticationFailedException(e);
        } catch (com.vmware.vim.sso.client.exception.InternalError
                | ServerCommunicationException | ServerSecurityException
                | RequestExpiredException
                | TimeSynchronizationException
                | InvalidTokenException | TokenRequestRejectedException
                | CertificateValidationException e) {
            
            throw new STSAdapterException(e);
        }
    }

    @Override
    public SamlToken acquireHokToken(
            String subject,
            String password,
            final CertificateHandle certificateHandle,
            final TokenSpec tokenSpec) {
        try {
            final SecurityTokenService solutionTokenService = this.createSolutionTokenService(certificateHandle);
            // Username and password authenticate the subject, while the certificate handle
            // supplies the holder-of-key configuration for the issued token.
            return solutionTokenService.acquireToken(subject, password, tokenSpec);

        } catch (com.vmware.vim.sso.client.exception.AuthenticationFailedException e) {
            throw new AuthenticationFailedException(e);
        } catch (com.vmware.vim.sso.client.exception.InternalError
                | ServerCommunicationException | ServerSecurityException
                | RequestExpiredException
                | TimeSynchronizationException
                | InvalidTokenException | TokenRequestRejectedException
                | CertificateValidationException e) {
            
            throw new STSAdapterException(e);
        }
    }
    
    @Override
    public SamlToken acquireHokToken(
            String subject,
            String password,
            final CertificateHandle certificateHandle) {

        // Uses the default spec: renewable, delegation flag set, and tokenLifetime days in seconds
        // taken directly, without SsoUtils.computeTokenLifetime, unlike the solution and act-as
        // paths.
        return this.acquireHokToken(
                subject,
                password,
                certificateHandle,
                this.createHokTokenSpec());

    }

    @Override
    public SamlToken acquireToken(final String subject, final String password) {
        try {
            // A null handle means no holder-of-key configuration, so the token is a 300-second
            // bearer token with its delegation flag set. Any SsoException, not just the listed
            // subset, becomes STSAdapterException.
            final SecurityTokenService securityTokenService = this.createSolutionTokenService(null);

            final TokenSpec tokenSpec = 
                    new TokenSpec.Builder(DEFAULT_BEARER_LIFETIME_SECONDS)
                    .delegationSpec(new TokenSpec.DelegationSpec(true/*delegatable*/))
                    .createTokenSpec();

            return securityTokenService.acquireToken(subject, password, tokenSpec);

        } catch (SsoException e) {
            throw new STSAdapterException(e);
        }
    }

    private TokenSpec createHokTokenSpec() {

        return new TokenSpec.Builder(TimeUnit.DAYS.toSeconds(this.tokenLifetime)).renewable(true)
                .delegationSpec(new TokenSpec.DelegationSpec(true, null)).createTokenSpec();
    }


    private TokenSpec createHokTokenSpec(
            final long tokenLifeTimeInSeconds,
            final boolean renewable) {

        return new TokenSpec.Builder(tokenLifeTimeInSeconds).renewable(renewable)
                .delegationSpec(new TokenSpec.DelegationSpec(true, null)).createTokenSpec();
    }

    private SecurityTokenService createSolutionTokenService(
            final CertificateHandle solutionCertHandle) {

        // Without a handle the service is built with no holder-of-key configuration. The key store
        // password is null because the key and certificate are passed in directly.
        final SecurityTokenServiceConfig.HolderOfKeyConfig hokConfig = (solutionCertHandle == null) ? null :
            new SecurityTokenServiceConfig.HolderOfKeyConfig(solutionCertHandle.getPrivateKey(),
                solutionCertHandle.getCertificate(), null /*keyStorePassword*/);

        // Only the one configured SSL certificate is trusted for the STS connection.
        final X509Certificate[] sslCertificates = new X509Certificate[]{sslCertificate};
        SecurityTokenServiceConfig.ConnectionConfig connectionConfig =
                new SecurityTokenServiceConfig.ConnectionConfig(stsServiceUrl, sslCertificates, null);

        // The IdP configuration is looked up on every call, keyed by host:port and tenant.
        // URL.getPort returns -1 when the URL has no explicit port, so the key then ends in ":-1".
        final IDPConfiguration idpConfig = IdpUtils.getIdPConfiguration(
                stsServiceUrl.getHost() + ":" + stsServiceUrl.getPort(), tenant, webssoTemplate);

        // Issued tokens are checked only against the tenant IdP's signing certificate.
        X509Certificate[] trustedCertificates = new X509Certificate[]{idpConfig.getSigningCertificate()};
        SecurityTokenServiceConfig serviceConfig =
                new SecurityTokenServiceConfig(connectionConfig, trustedCertificates, null, hokConfig);
        
        return DefaultSecurityTokenServiceFactory.getSecurityTokenService(serviceConfig);
    }

    @Override
    public SamlToken acquireDelegateToken(final SamlToken obtainedFromToken, CertificateHandle certificateHandle, TokenSpec tokenSpec) {
        try {
            SecurityTokenService securityTokenService = createSolutionTokenService(
                certificateHandle);

            // Exchanges the given token for a new one described by tokenSpec, so the caller
            // controls lifetime and delegation entirely through the spec.
            return securityTokenService.acquireTokenByToken(obtainedFromToken, tokenSpec);

        } catch (com.vmware.vim.sso.client.exception.AuthenticationFailedException e) {
            throw new AuthenticationFailedException(e);

        } catch (com.vmware.vim.sso.client.exception.InternalError
                | ServerCommunicationException | ServerSecurityException
                | RequestExpiredException
                | TimeSynchronizationException
                | InvalidTokenException | TokenRequestRejectedException
                | CertificateValidationException e) {
            
            throw new STSAdapterException(e);
        }
    }
}
