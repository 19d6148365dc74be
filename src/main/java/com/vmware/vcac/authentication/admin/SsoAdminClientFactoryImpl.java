/*
 * Builds SSO admin clients that are authenticated for one tenant, using either an admin user name
 * and password or a certificate and private key. Both paths run in the same order. They fetch the
 * server's SSL chain and pin it through a thumbprint verifier, then build a Vmomi admin client
 * factory. An anonymous client reads certificates from the server, and a security token service
 * configured with them issues a SAML token. The factory then uses that token for the returned
 * client. Host and port are fixed at construction, and clients are released through close.
 */
package com.vmware.vcac.authentication.admin;

import com.vmware.vcac.platform.security.CertificateHandle;
import com.vmware.vcac.platform.security.CertificateUtil;
import com.vmware.vcac.platform.security.SslCertificateResolver;
import com.vmware.vcac.platform.security.support.WebssoUrlConstants;
import com.vmware.vcac.platform.util.Assert;
import com.vmware.vim.sso.admin.ServerConfigurator;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.client.ClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;
import com.vmware.vim.sso.client.exception.SsoException;
import com.vmware.vim.sso.client.exception.SsoRuntimeException;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class SsoAdminClientFactoryImpl implements SsoAdminClientFactory {

    private static final Logger log =
    LoggerFactory.getLogger(SsoAdminClientFactory.class);

    /**
     * Host of the SSO server; joined with stsPort into a "host:port" string for every admin and
     * STS URL.
     */
    private final String hostAddress;
    /**
     * Used both as the port for fetching the SSL chain in the password path and in the "host:port"
     * string; it is 443 when the one-argument constructor is used.
     */
    private final int stsPort;

    public SsoAdminClientFactoryImpl(String hostAddress, int stsPort) {
        Assert.notNull(hostAddress, "SSO host address is mandatory.");
        this.hostAddress = hostAddress;
        this.stsPort = stsPort;
    }

    public SsoAdminClientFactoryImpl(String hostAddress) {
        this(hostAddress, 443);
    }

    /**
     * create the sso admin client.
     *
     * @param tenantName
     * @param admin
     *            the admin name.
     * @param password
     *            the password of admin user.
     * @return
     */
    @Override
    public AdminClient createSSOAdminClient(String tenantName, String admin,
    String password) {
        // Computed before the try so the URISyntaxException handler can still report the address.
        final String hostWithPort = hostWithPort();
        try {
            // Connects to hostAddress:stsPort only to capture the certificate chain the server
            // presents; a failure here surfaces as the IOException handled below.
            final SslCertificateResolver sslCertificateResolver =
            new SslCertificateResolver(hostAddress, stsPort);
            sslCertificateResolver.connect();
            final List<X509Certificate> sslChainList =
            sslCertificateResolver.getCertificateChain();

            // 1. create admin client
            final URI adminUri =
            WebssoUrlConstants.buildAdminSsoURL(
            hostWithPort, tenantName).toURI();
            final URL clientUrl = WebssoUrlConstants.buildStsURL(
            hostWithPort, tenantName);

            // The verifier accepts only servers whose thumbprint matches one of the certificates
            // just captured, so later admin calls are pinned to this chain.
            VmomiClientConfiguration.SslConfiguration config =  new VmomiClientConfiguration.SslConfiguration(
                        new SslThumbprintVerifier(sslChainList));

            final VmomiClientConfiguration clientConfiguration =
            new VmomiClientConfiguration.Builder(adminUri, VmomiClientConfiguration.Version.Version2)
            .setSslConfiguration(config).createConfig();

            // This factory is used twice: once for an anonymous client that reads server
            // certificates, and once with the SAML token for the returned client.
            final AdminClientFactory adminClientFactory =
            VmomiClientFactory.createAdminClientFactory(clientConfiguration);

            // 2. create admin token service get the trust cert chain.
            final Set<X509Certificate> trustedCertificates =
            readServerCertificates(adminClientFactory, ServerConfigurator::getIssuersCertificates);
            // The captured SSL chain becomes the token service's connection trust, while the
            // issuer certificates read anonymously are passed as its trusted certificates.
            final X509Certificate[] sslChainArray =
            sslChainList.toArray(new X509Certificate[sslChainList.size()]);
            final SecurityTokenServiceConfig.ConnectionConfig connectionConfig =
                new SecurityTokenServiceConfig.ConnectionConfig(clientUrl, sslChainArray, null);
            final SecurityTokenServiceConfig tokenServiceConfig =
                new SecurityTokenServiceConfig(connectionConfig,
                trustedCertificates.toArray(
                new X509Certificate[trustedCertificates.size()]),
                Executors.newSingleThreadExecutor());
            final SecurityTokenService tokenService =
                DefaultSecurityTokenServiceFactory.getSecurityTokenService(
                                    tokenServiceConfig);

            // 3. get the security token.
            final SamlToken token =
            tokenService.acquireToken(admin, password, createTokenSpec());
            // On this path the token alone authenticates the client; the certificate path also
            // passes the private key.
            final ClientConfiguration.AuthenticationData data =
            new ClientConfiguration.AuthenticationData(token);

            // 4. create the adminClient use the security token.
            final ClientConfiguration configuration =
            new ClientConfiguration(data);
            return adminClientFactory.createAdminClient(configuration);
        } catch (com.vmware.vim.sso.admin.exception.InternalError e) {
            throw new SsoAdminClientException(
            "General SSO failure. Invalid host, port or tenant.", e);
        } catch (SsoException | SsoRuntimeException e) {
            throw new SsoAdminClientException(e.getMessage(), e);
        } catch (IOException e) {
            throw new SsoAdminClientException(
        "Can not retrieve the SSO SSL certificate chain.", e);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(
            String.format("Invalid SSO host address '%s'"
                        , hostWithPort));
        }
    }

    /**
     * createSSOAdminClient method impl.
     * @param tenantName
     * @param certificateHandle solution cert.
     */
    @Override
    public AdminClient createSSOAdminClient(String tenantName,
    CertificateHandle certificateHandle) {
        // Rejected here because the handle's certificate and key are read before the shared method
        // runs.
        if(certificateHandle == null) {
            throw new IllegalArgumentException(
            "Admin certificate handle is mandatory");
        }
        return createSSOAdminClient(tenantName,
        certificateHandle.getCertificate(),
        certificateHandle.getPrivateKey());
    }

    /**
     * createSSOAdminClient method impl.
     * @param cert solution cert
     * @param key private key
     */
    @Override
    public AdminClient createSSOAdminClient(String tenantName,
    X509Certificate cert, PrivateKey key) {
        final String hostWithPort = hostWithPort();
        try {
            // 1. create admin client
            final URI adminUri =
            WebssoUrlConstants.buildAdminSsoURL(
            hostWithPort, tenantName).toURI();
            // Unlike the password path, the chain is fetched from the host and port parsed out of
            // the admin URL rather than from the fields directly.
            final SslCertificateResolver sslCertificateResolver =
            new SslCertificateResolver(adminUri.getHost(), adminUri.getPort());
            sslCertificateResolver.connect();
            final List<X509Certificate> sslChainList =
            sslCertificateResolver.getCertificateChain();
            final URL clientUrl = WebssoUrlConstants.buildStsURL(
            hostWithPort, tenantName);

            VmomiClientConfiguration.SslConfiguration config =  new VmomiClientConfiguration.SslConfiguration(
                        new SslThumbprintVerifier(sslChainList));

            final VmomiClientConfiguration clientConfiguration =
            new VmomiClientConfiguration.Builder(adminUri, VmomiClientConfiguration.Version.Version2)
            .setSslConfiguration(config).createConfig();

            final AdminClientFactory adminClientFactory =
            VmomiClientFactory.createAdminClientFactory(clientConfiguration);

            // 2. create admin token service get the trust cert chain.
            final Set<X509Certificate> trustedCertificates =
            readServerCertificates(adminClientFactory, ServerConfigurator::getTrustedCertificates);
            // Here the token service gets the server's trusted certificates instead of the issuer
            // certificates used by the password path.
            final X509Certificate[] sslChainArray =
            sslChainList.toArray(new X509Certificate[sslChainList.size()]);
            final SecurityTokenServiceConfig.ConnectionConfig connectionConfig =
                new SecurityTokenServiceConfig.ConnectionConfig(clientUrl, sslChainArray, null);
            // Holder-of-key settings let acquireTokenByCertificate below authenticate with this
            // key and certificate instead of a password.
            final SecurityTokenServiceConfig.HolderOfKeyConfig hokConfig =
                    new SecurityTokenServiceConfig.HolderOfKeyConfig(key, cert, null);
            final SecurityTokenServiceConfig tokenServiceConfig =
                new SecurityTokenServiceConfig(connectionConfig,
                trustedCertificates.toArray(
                new X509Certificate[trustedCertificates.size()]),
                Executors.newSingleThreadExecutor(), hokConfig);
            final SecurityTokenService tokenService =
                DefaultSecurityTokenServiceFactory.getSecurityTokenService(
                                    tokenServiceConfig);

            // 3. get the security token, The token expires after 5 minutes.
            final SamlToken token =
            tokenService.acquireTokenByCertificate(createTokenSpec());
            // The private key travels with the token, so the client holds both the token and the
            // key it was issued for.
            final ClientConfiguration.AuthenticationData data =
            new ClientConfiguration.AuthenticationData(token, key);

            // 4. create the adminClient use the security token.
            final ClientConfiguration configuration =
            new ClientConfiguration(data);
            return adminClientFactory.createAdminClient(configuration);
        } catch (SsoException e) {
            throw new SsoAdminClientException(
            String.format(
            "Can not create SSO AdminClient.SSO host :'%s'"
                , hostWithPort), e);
        } catch (IOException e) {
            throw new SsoAdminClientException(
            "Can not retrieve the SSO SSL certificate chain.", e);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(
            String.format("Invalid SSO host address '%s'", hostWithPort));
        }
    }

    /**
     * Reads certificates of the SSO server through an anonymous admin client, disposed once they are read.
     */
    private Set<X509Certificate> readServerCertificates(AdminClientFactory adminClientFactory,
    Function<ServerConfigurator, Set<X509Certificate>> read) {
        // Created without authentication data; the finally block disposes it even when the read
        // throws, and any dispose failure is only logged by close.
        final AdminClient anonymousClient = adminClientFactory.createAdminClient();
        try {
            return read.apply(anonymousClient.getServerConfigurator());
        } finally {
            close(anonymousClient);
        }
    }

    private String hostWithPort() {
        return hostAddress + ":" + stsPort;
    }

    /**
     * create the spec of security token.
     */
    private static TokenSpec createTokenSpec() {
        // The lifetime is given in seconds, so 5 minutes becomes 300.
        return new TokenSpec.Builder(
        TimeUnit.MINUTES.toSeconds(5L))
        .createTokenSpec();
    }

    /**
     * Verifies thumbprints against SHA-1 thumbprints of a fixed certificate list; no trust store
     * is consulted.
     */
    private static class SslThumbprintVerifier implements ThumbprintVerifier {
        private final List<String> trustedThumbprints = new ArrayList<>();

        /**
         * Thumbprints are computed once at construction; an empty list yields a verifier that
         * never matches.
         */
        public SslThumbprintVerifier (List<X509Certificate> trustedCerts) {
            for(X509Certificate cert : trustedCerts)
                this.trustedThumbprints.add(CertificateUtil
                .computeCertificateThumbprint(
                cert, CertificateUtil.ThumbprintAlgorithm.SHA_1));
        }

        @Override
        public Result verify(String thumbprint) {
            // A match needs exact string equality with one computed thumbprint; null always gives
            // MISMATCH.
            return thumbprint != null
            && trustedThumbprints.contains(thumbprint)
                    ? Result.MATCH
                    : Result.MISMATCH;
        }

        @Override
        public void onSuccess(X509Certificate[] chain,
        String thumbprint, Result verifyResult,
        boolean trustedChain, boolean verifiedAssertions) throws SSLException {

            if (!StringUtils.hasText(thumbprint)) {
                return;
            }
        }
    }

    @Override
    public void close(AdminClient adminClient) {
        // Null is ignored and dispose failures are logged rather than rethrown, so callers can run
        // this in finally blocks without hiding an earlier exception.
        if(null != adminClient) {
            try {
                adminClient.dispose();
            }catch (Exception e) {
                log.warn("Error closing adminClient.", e);
            }
        }
    }
}
