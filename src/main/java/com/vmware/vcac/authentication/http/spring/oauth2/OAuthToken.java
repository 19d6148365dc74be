package com.vmware.vcac.authentication.http.spring.oauth2;

import com.vmware.horizon.common.api.token.SuiteToken;
import com.vmware.vcac.platform.rest.data.PrincipalId;

import java.util.Objects;

/**
 * An OAuth2 access token: the raw token as it is sent and its decoded content.
 */
public class OAuthToken {

   private final SuiteToken suiteToken;
   private final String accessToken;

   /**
    * @param suiteToken  the decoded access token
    * @param accessToken the access token as it is sent
    */
   public OAuthToken(SuiteToken suiteToken, String accessToken) {
      this.suiteToken = suiteToken;
      this.accessToken = accessToken;
   }

   public SuiteToken getSuiteToken() {
      return suiteToken;
   }

   public String getAccessToken() {
      return accessToken;
   }

   /**
    * @return the user (or service) the token was issued to
    */
   public PrincipalId getSubject() {
      return new PrincipalId(suiteToken.getUserName(), suiteToken.getDomain());
   }

   /**
    * @return the OAuth2 client the token was issued through
    */
   public String getClientId() {
      return suiteToken.getClientId();
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof OAuthToken && Objects.equals(accessToken, ((OAuthToken) obj).accessToken);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(accessToken);
   }
}
