/* Stand-in for the vSphere SSO HTTP SDK's AuthVerifier (com.vmware.vim.sso.http): verifies requests signed with a holder-of-key token. */
package com.vmware.vim.sso.http;

import com.vmware.vim.sso.client.SamlToken;

import java.io.IOException;

/**
 * Verifies the {@code Authorization: SIGN ...} header chunks of a request.
 */
public interface AuthVerifier {

   /**
    * @param request  the signed request
    * @param tokenTxt the header chunks, in order
    * @return the validated SAML token the request was signed for
    * @throws AuthException if the token or the signature is not accepted
    * @throws IOException   if the request body cannot be read
    */
   SamlToken verifyToken(Request request, String[] tokenTxt) throws IOException;
}
