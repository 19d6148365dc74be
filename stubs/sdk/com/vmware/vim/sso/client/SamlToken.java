/* Stand-in for the vSphere SSO client SDK's SamlToken (com.vmware.vim.sso.client): a parsed, validated SAML 2.0 assertion. */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

/**
 * A SAML token issued by the STS, already checked against the trusted
 * certificates when it was parsed.
 */
public interface SamlToken {

   /**
    * One link of the token's delegation chain.
    */
   interface TokenDelegate {
      PrincipalId getSubject();
   }

   String getId();

   PrincipalId getSubject();

   SubjectNameId getSubjectNameId();

   ConfirmationType getConfirmationType();

   /**
    * @return the holder-of-key certificate, {@code null} for bearer tokens
    */
   X509Certificate getConfirmationCertificate();

   Date getStartTime();

   Date getExpirationTime();

   List<PrincipalId> getGroupList();

   List<TokenDelegate> getDelegationChain();

   boolean isSolution();

   /**
    * @return whether the STS renews this token
    */
   boolean isRenewable();

   /**
    * @return whether the STS issues tokens delegated or acting as this one
    */
   boolean isDelegable();

   String toXml();
}
