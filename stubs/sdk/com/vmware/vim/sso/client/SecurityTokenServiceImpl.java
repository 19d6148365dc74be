/* Stand-in for the vSphere SSO client SDK's STS client (com.vmware.vim.sso.client): the SecurityTokenService implementation. */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.SecurityTokenServiceConfig.ConnectionConfig;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig.HolderOfKeyConfig;
import com.vmware.vim.sso.client.exception.AuthenticationFailedException;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.InternalError;
import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.ServerSecurityException;
import com.vmware.vim.sso.client.exception.TokenRequestRejectedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Talks to the STS over HTTPS, trusting only the configured SSL certificates. Requests are the stand-in's own
 * form (not WS-Trust): {@code operation} ({@code password}, {@code certificate}, {@code token} or {@code renew}),
 * the credentials and the token spec as form fields. When a holder-of-key key is configured, its certificate goes
 * in the form and the body is signed with the key into the {@value #SIGNATURE_HEADER} header. The returned token is
 * checked against the configured trusted certificates.
 */
final class SecurityTokenServiceImpl implements SecurityTokenService {

   static final String SIGNATURE_HEADER = "X-Request-Signature";
   private static final int CLOCK_TOLERANCE_SEC = 60;

   private final SecurityTokenServiceConfig _config;
   private final SSLSocketFactory _sslSocketFactory;

   SecurityTokenServiceImpl(SecurityTokenServiceConfig config) {
      _config = config;
      try {
         KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
         trusted.load(null, null);
         X509Certificate[] certificates = config.getConnectionConfig().getSslTrustedCertificates();
         for (int i = 0; i < certificates.length; i++) {
            trusted.setCertificateEntry("ssl" + i, certificates[i]);
         }
         TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         trustManagers.init(trusted);
         SSLContext ssl = SSLContext.getInstance("TLS");
         ssl.init(null, trustManagers.getTrustManagers(), null);
         _sslSocketFactory = ssl.getSocketFactory();
      } catch (GeneralSecurityException | IOException e) {
         throw new IllegalArgumentException("Cannot trust the configured SSL certificates", e);
      }
   }

   @Override
   public SamlToken acquireToken(String subject, String password, TokenSpec tokenSpec)
      throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      Map<String, String> form = form("password", tokenSpec);
      form.put("subject", subject);
      form.put("password", password);
      return send(form);
   }

   @Override
   public SamlToken acquireTokenByCertificate(TokenSpec tokenSpec)
      throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      return send(form("certificate", tokenSpec));
   }

   @Override
   public SamlToken acquireTokenByToken(SamlToken token, TokenSpec tokenSpec)
      throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      Map<String, String> form = form("token", tokenSpec);
      form.put("token", token.toXml());
      return send(form);
   }

   @Override
   public SamlToken renewToken(SamlToken token, long lifetimeSec)
      throws InvalidTokenException, TokenRequestRejectedException, CertificateValidationException {
      Map<String, String> form = form("renew", new TokenSpec.Builder(lifetimeSec).createTokenSpec());
      form.put("token", token.toXml());
      return send(form);
   }

   private static Map<String, String> form(String operation, TokenSpec tokenSpec) {
      Map<String, String> form = new LinkedHashMap<>();
      form.put("operation", operation);
      form.put("lifetime", Long.toString(tokenSpec.getTokenLifetime()));
      form.put("renewable", Boolean.toString(tokenSpec.isRenewable()));
      TokenSpec.DelegationSpec delegation = tokenSpec.getDelegationSpec();
      if (delegation != null) {
         form.put("delegable", Boolean.toString(delegation.isDelegable()));
         form.put("delegateTo", delegation.getDelegateTo());
         form.put("actAs", delegation.getActAsToken() != null ? delegation.getActAsToken().toXml() : null);
      }
      return form;
   }

   private SamlToken send(Map<String, String> form) throws InvalidTokenException, TokenRequestRejectedException {
      HolderOfKeyConfig holder = _config.getHolderOfKeyConfig();
      ConnectionConfig connection = _config.getConnectionConfig();
      try {
         if (holder != null) {
            form.put("certificate", Base64.getEncoder().encodeToString(holder.getCertificate().getEncoded()));
         }
         byte[] body = encode(form).getBytes(StandardCharsets.UTF_8);
         HttpsURLConnection http = (HttpsURLConnection) (connection.getProxy() == null
            ? connection.getUrl().openConnection() : connection.getUrl().openConnection(connection.getProxy()));
         http.setSSLSocketFactory(_sslSocketFactory);
         http.setRequestMethod("POST");
         http.setDoOutput(true);
         http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         if (holder != null) {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(holder.getPrivateKey());
            signature.update(body);
            http.setRequestProperty(SIGNATURE_HEADER, Base64.getEncoder().encodeToString(signature.sign()));
         }
         try (OutputStream out = http.getOutputStream()) {
            out.write(body);
         }
         int status = http.getResponseCode();
         String answer = read(status < 400 ? http.getInputStream() : http.getErrorStream());
         if (status == 200) {
            return new DefaultTokenFactory().parseToken(answer, _config.getTrustedRootCertificates(), CLOCK_TOLERANCE_SEC);
         } else if (status == 401) {
            throw new AuthenticationFailedException(answer);
         } else if (status >= 500) {
            throw new InternalError(answer);
         }
         throw new TokenRequestRejectedException(answer);
      } catch (SSLException e) {
         throw new ServerSecurityException("The STS at " + connection.getUrl() + " is not trusted", e);
      } catch (IOException e) {
         throw new ServerCommunicationException("Cannot talk to the STS at " + connection.getUrl(), e);
      } catch (GeneralSecurityException e) {
         throw new IllegalArgumentException("Cannot sign the request with the holder-of-key configuration", e);
      }
   }

   private static String encode(Map<String, String> form) throws UnsupportedEncodingException {
      StringBuilder text = new StringBuilder();
      for (Map.Entry<String, String> field : form.entrySet()) {
         if (field.getValue() != null) {
            text.append(text.length() > 0 ? "&" : "").append(field.getKey()).append('=')
               .append(URLEncoder.encode(field.getValue(), "UTF-8"));
         }
      }
      return text.toString();
   }

   private static String read(InputStream in) throws IOException {
      if (in == null) {
         return "";
      }
      try (InputStream stream = in) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         for (int n; (n = stream.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
         }
         return new String(out.toByteArray(), StandardCharsets.UTF_8);
      }
   }
}
