/*
 * Fetches a tenant's SAML2 IdP metadata over HTTPS from the SSO host and turns it into an
 * IDPConfiguration. doGetIdPConfiguration builds the metadata URI from the tenant and the SSO URI,
 * gets a RestTemplate that is built once and then cached in a field, runs the GET through a
 * RetriableOperation, and passes the response body to IdpUtils for parsing. Because the template
 * is cached, the certificate and URI from the first call set up trust for every later call on the
 * same instance, whatever certificate those later calls pass.
 */
package com.vmware.vcac.authentication.http.idp;

import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.vcac.platform.rest.client.ConnectionConfiguration;
import com.vmware.vcac.platform.rest.client.impl.HttpClientFactory;
import com.vmware.vcac.platform.rest.client.support.RetriableOperation;
import com.vmware.vcac.platform.security.CertificateTrustManager;
import com.vmware.vcac.platform.security.support.IdpUtils;
import com.vmware.vcac.platform.security.support.WebssoUrlConstants;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import org.apache.http.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

public abstract class AbstractIdpMetadataSettingRetriever implements IdpMetadataSettingRetriever {

  protected final static Logger logger = LoggerFactory.getLogger(IdpMetadataSettingRetriever.class);

  /**
   * Built lazily by getSsoRestTemplate on first use and reused from then on; no code here resets
   * it.
   */
  private RestTemplate webssoTemplate;

  protected IDPConfiguration doGetIdPConfiguration(String tenant, final URI ssoUri, X509Certificate ssoSslCertificate) {
    final URI uri = buildSsoMetadataURI(tenant, ssoUri);

    final RestTemplate webssoTemplate = getSsoRestTemplate(uri, ssoSslCertificate);

    logger.debug("Retrieving IdP configuration from {}", uri);
    RetriableOperation<ResponseEntity<String>> retriableOperation = new RetriableOperation<>(
            new Callable<ResponseEntity<String>>() {
              public ResponseEntity<String> call() {
                return webssoTemplate.getForEntity(uri, String.class);
              }
            });

    // Set to wait 3 seconds between attempts and to treat HttpClientErrorException as a failure
    // worth retrying.
    ResponseEntity<String> entity = retriableOperation.waitInSecondsFor(3)
            .retryOnExpectedException(HttpClientErrorException.class).call();

    return IdpUtils.getIdPConfigurationFromMetadata(tenant, entity.getBody());
  }

  /**
   * Keeps only the host and port of ssoUri, always uses the https scheme and drops the original
   * path. For example, host h, port 7444 and tenant t1 give scheme https, host h, port 7444, and a
   * path of the metadata segment followed by t1.
   */
  private URI buildSsoMetadataURI(String tenant, URI ssoUri) {

    UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.newInstance().scheme("https")
                    .host(ssoUri.getHost())
                    .port(ssoUri.getPort())
                    .pathSegment(WebssoUrlConstants.URI_SAML2_METADATA, tenant);

    return uriComponentsBuilder.build().toUri();
  }

  private RestTemplate getSsoRestTemplate(final URI uri, X509Certificate ssoSslCertificate) {
    if (null == webssoTemplate) {
      HttpClient httpClient = HttpClientFactory.getInstance().makeClientBuilder(uri, null,
              new CertificateTrustManager(ssoSslCertificate), ConnectionConfiguration.defaultConfiguration(), false)
              .build();
      webssoTemplate = new RestTemplate(new HttpComponentsClientHttpRequestFactory(httpClient));
    }
    return webssoTemplate;
  }

}
