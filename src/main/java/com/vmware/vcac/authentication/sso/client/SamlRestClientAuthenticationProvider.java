/*
 * Supplies REST clients with an SsoAuthentication built from the SAML token held as the current
 * credentials and from the private key of the certificate given at construction.
 */
package com.vmware.vcac.authentication.sso.client;

import com.vmware.vcac.platform.rest.client.authentication.RestClientAuthenticationProvider;
import com.vmware.vcac.platform.security.CertificateHandle;
import com.vmware.vim.sso.client.SamlToken;

public class SamlRestClientAuthenticationProvider extends RestClientAuthenticationProvider<SsoAuthentication, SamlToken> {

    private CertificateHandle privateCertificate;

    public SamlRestClientAuthenticationProvider(CertificateHandle privateCertificate) {
        this.privateCertificate = privateCertificate;
    }

    @Override
    public SsoAuthentication getAuthentication() {
        // Builds a new instance on each call, so changed credentials are picked up by the next
        // call.
        return new SsoAuthentication(getSecurityContextProvider().getCredentials(), privateCertificate.getPrivateKey());
    }

}
