/* Stand-in for the Horizon common API's SuiteToken (com.vmware.horizon.common.api.token): a decoded vIDM OAuth2 access token (RS256 JWT). */
package com.vmware.horizon.common.api.token;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The claims of a suite (vIDM) access token and whether its signature is valid. The signature is checked with the
 * public key of the token's issuer, fetched once per issuer from the issuer's key URL over the JVM's default TLS trust.
 */
public final class SuiteToken {

   /**
    * Kinds of principal a token is issued to.
    */
   public enum PrincipalType {
      USER, SERVICE
   }

   private static final String PUBLIC_KEY_PATH = "/SAAS/API/1.0/REST/auth/token?attribute=publicKey&format=pem";
   private static final Logger logger = LoggerFactory.getLogger(SuiteToken.class);
   private static final Pattern BASE64URL = Pattern.compile("[A-Za-z0-9_-]+");
   private static final ObjectMapper MAPPER = new ObjectMapper();
   private static final Map<String, PublicKey> ISSUER_KEYS = new ConcurrentHashMap<>();

   private final String[] _parts;
   private final String _algorithm;
   private final String _userName;
   private final String _domain;
   private final String _clientId;
   private final String _principalType;
   private final String _tenantId;
   private final String _issuer;
   private final long _expires;
   private volatile Boolean _validSignature;

   private SuiteToken(String[] parts, JsonNode header, JsonNode claims) {
      _parts = parts;
      _algorithm = header.path("alg").asText(null);
      _userName = claims.path("prn").asText(null);
      _domain = claims.path("domain").asText(null);
      _clientId = claims.path("cid").asText(null);
      _principalType = claims.path("prn_type").asText(null);
      _tenantId = claims.path("tenant").asText(null);
      _issuer = claims.path("iss").asText(null);
      _expires = claims.path("exp").asLong();
   }

   /**
    * Splits a JWT into its header, payload and signature parts.
    *
    * @throws JWTException if the text is not a JWT
    */
   public static String[] splitToken(String token) throws JWTException {
      String[] parts = token == null ? new String[0] : token.split("\\.", -1);
      if (parts.length != 3) {
         throw new JWTException("A JWT has three parts separated by dots.");
      }
      for (String part : parts) {
         if (!BASE64URL.matcher(part).matches()) {
            throw new JWTException("A JWT part is not base64url text.");
         }
      }
      return parts;
   }

   /**
    * @throws SuiteTokenException if the text is not a decodable suite token
    */
   public static SuiteToken decodeSuiteToken(String token) throws SuiteTokenException {
      try {
         String[] parts = splitToken(token);
         JsonNode header = MAPPER.readTree(Base64.getUrlDecoder().decode(parts[0]));
         JsonNode claims = MAPPER.readTree(Base64.getUrlDecoder().decode(parts[1]));
         if (header == null || !header.isObject() || claims == null || !claims.isObject()) {
            throw new SuiteTokenException("The JWT header or claims are not JSON objects.");
         }
         return new SuiteToken(parts, header, claims);
      } catch (JWTException | IOException | IllegalArgumentException e) {
         throw new SuiteTokenException("Cannot decode the suite token: " + e.getMessage(), e);
      }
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
    * @return whether the token is RS256-signed by its issuer's key; checked on the first call
    */
   public boolean isValidSignature() {
      if (_validSignature == null) {
         _validSignature = verifySignature();
      }
      return _validSignature;
   }

   private boolean verifySignature() {
      if (!"RS256".equals(_algorithm) || _issuer == null) {
         return false;
      }
      try {
         Signature signature = Signature.getInstance("SHA256withRSA");
         signature.initVerify(issuerKey(_issuer));
         signature.update((_parts[0] + "." + _parts[1]).getBytes(StandardCharsets.US_ASCII));
         return signature.verify(Base64.getUrlDecoder().decode(_parts[2]));
      } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
         logger.warn("Cannot check the signature of a token of '{}': {}", _issuer, e.toString());
         return false;
      }
   }

   private static PublicKey issuerKey(String issuer) throws IOException, GeneralSecurityException {
      PublicKey key = ISSUER_KEYS.get(issuer);
      if (key == null) {
         String pem;
         try (InputStream in = URI.create(issuer).resolve(PUBLIC_KEY_PATH).toURL().openStream();
               Scanner scanner = new Scanner(in, "US-ASCII")) {
            pem = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
         }
         byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
         key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
         ISSUER_KEYS.put(issuer, key);
      }
      return key;
   }
}
