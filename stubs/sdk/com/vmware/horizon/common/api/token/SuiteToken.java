/* Stand-in for the Horizon common API's SuiteToken (com.vmware.horizon.common.api.token): a decoded vIDM OAuth2 access token (RS256 JWT). */
package com.vmware.horizon.common.api.token;

/**
 * The claims of a suite (vIDM) access token and whether its signature is valid.
 */
public final class SuiteToken {

   /**
    * Kinds of principal a token is issued to.
    */
   public enum PrincipalType {
      USER, SERVICE
   }

   private final String _userName;
   private final String _domain;
   private final String _clientId;
   private final String _principalType;
   private final String _tenantId;
   private final String _issuer;
   private final long _expires;
   private final long _issuedAt;
   private final boolean _validSignature;

   private SuiteToken(String userName, String domain, String clientId, String principalType, String tenantId,
      String issuer, long expires, long issuedAt, boolean validSignature) {
      _userName = userName;
      _domain = domain;
      _clientId = clientId;
      _principalType = principalType;
      _tenantId = tenantId;
      _issuer = issuer;
      _expires = expires;
      _issuedAt = issuedAt;
      _validSignature = validSignature;
   }

   /**
    * Splits a JWT into its header, payload and signature parts.
    *
    * @throws JWTException if the text is not a JWT
    */
   public static String[] splitToken(String token) throws JWTException {
      throw new UnsupportedOperationException("JWT splitting is not implemented yet");
   }

   /**
    * @throws SuiteTokenException if the text is not a decodable suite token
    */
   public static SuiteToken decodeSuiteToken(String token) throws SuiteTokenException {
      throw new UnsupportedOperationException("Suite token decoding is not implemented yet");
   }

   public String getUserName() {
      return _userName;
   }

   public String getDomain() {
      return _domain;
   }

   public String getClientId() {
      return _clientId;
   }

   /**
    * @return the name of a {@link PrincipalType}
    */
   public String getPrincipalType() {
      return _principalType;
   }

   public String getTenantId() {
      return _tenantId;
   }

   public String getIssuer() {
      return _issuer;
   }

   /**
    * @return the expiry, in seconds since the epoch
    */
   public long getExpires() {
      return _expires;
   }

   /**
    * @return the issue time, in seconds since the epoch
    */
   public long getIssuedAt() {
      return _issuedAt;
   }

   public boolean isValidSignature() {
      return _validSignature;
   }
}
