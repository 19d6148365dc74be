package com.vmware.vcac.authentication.http.spring.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The token response of an OAuth2 token endpoint (RFC 6749 section 5.1), as JSON maps it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuth2Token {

   private String access_token;
   private String token_type;
   private long expires_in;

   public String getAccess_token() {
      return access_token;
   }

   public void setAccess_token(String access_token) {
      this.access_token = access_token;
   }

   public String getToken_type() {
      return token_type;
   }

   public void setToken_type(String token_type) {
      this.token_type = token_type;
   }

   /**
    * @return lifetime of the access token in seconds
    */
   public long getExpires_in() {
      return expires_in;
   }

   public void setExpires_in(long expires_in) {
      this.expires_in = expires_in;
   }
}
