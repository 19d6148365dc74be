package com.vmware.vcac.authentication.sts;

import com.vmware.vcac.platform.security.CertificateHandle;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.TokenSpec;

public interface STSAdapter {

    /**
     * Get a token for this solution user from STS and
     * fullfill the contract (error mapping).
     * @param solutionCertHandle cert handle that encapsulates credentials and client identifier
     * @return SAML token
     */
    SamlToken acquireSolutionToken(CertificateHandle solutionCertHandle);

    /**
     * Exchange a bearer token for a user to the corresponding
     * Holder-of_Key token issued for this actor (solution user)
     * to STS and fullfill the contract (error mapping).
     * @param bearerToken bearer token
     * @param certificateHandle
     * @return SAML token (delegated HoK)
     */
    SamlToken acquireActAsToken(SamlToken bearerToken, CertificateHandle certificateHandle);
    
    /**
     * Renew a Holder-of_Key token issued for this actor (solution user)
     * at STS and fullfill the contract (error mapping).
     * @param hokToken HoK token to renew
     * @param certificateHandle
     * @return SAML token (renewed HoK)
     */
    SamlToken renewHoKToken(SamlToken hokToken, CertificateHandle certificateHandle);


    SamlToken acquireHokToken(String subject, String password, CertificateHandle certificateHandle);

    SamlToken acquireHokToken(String subject, String password, CertificateHandle certificateHandle, TokenSpec tokenSpec);

    SamlToken acquireToken(String subject, String password);

    /**
     * Acquire a security token delegating the identity of an obtained from token.
     * @param obtainedFromToken
     * @param certificateHandle
     * @param tokenSpec The token spec defining the parameters of the token.
     * @return SAML token (delegated HoK)
     */
    SamlToken acquireDelegateToken(SamlToken obtainedFromToken, CertificateHandle certificateHandle, TokenSpec tokenSpec);

}
