/*
 * Stand-in for the vSphere SSO admin client SDK's VMOMI admin client (com.vmware.vim.sso.admin.client.vmomi):
 * one HTTPS POST to the admin URL a call, a form naming the operation and its arguments, answered by a form
 * (a fault name and message on failure). The server certificate is trusted by its SHA-1 thumbprint through the
 * configured ThumbprintVerifier. An authenticated client sends its token as "Authorization: SAML <base64 XML>"
 * and, for a holder-of-key token, the body's SHA256withRSA signature with the key in X-Request-Signature, as the
 * STS client stand-in signs its requests.
 */
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.PrincipalDiscovery;
import com.vmware.vim.sso.admin.PrincipalManagement;
import com.vmware.vim.sso.admin.RoleManagement;
import com.vmware.vim.sso.admin.ServerConfigurator;
import com.vmware.vim.sso.admin.SolutionDetails;
import com.vmware.vim.sso.admin.SolutionUser;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.ClientConfiguration.AuthenticationData;
import com.vmware.vim.sso.admin.exception.DuplicateSolutionCertificateException;
import com.vmware.vim.sso.admin.exception.InternalError;
import com.vmware.vim.sso.admin.exception.InvalidPrincipalException;
import com.vmware.vim.sso.admin.exception.NoPermissionException;
import com.vmware.vim.sso.admin.exception.NotAuthenticatedException;
import com.vmware.vim.sso.admin.util.CertificateUtil;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An admin client; it serves all the admin services itself.
 */
final class VmomiAdminClient implements AdminClient, ServerConfigurator, PrincipalDiscovery, PrincipalManagement,
   RoleManagement {

   private final URL _url;
   private final SSLSocketFactory _socketFactory;
   private final AuthenticationData _authentication;
   private volatile boolean _disposed;

   /**
    * @param authentication the token to send, {@code null} for a client that only reads the server configuration
    */
   VmomiAdminClient(VmomiClientConfiguration configuration, AuthenticationData authentication) {
      try {
         _url = configuration.getServiceUri().toURL();
      } catch (MalformedURLException e) {
         throw new IllegalArgumentException("Invalid admin server URI " + configuration.getServiceUri(), e);
      }
      VmomiClientConfiguration.SslConfiguration ssl = configuration.getSslConfiguration();
      _socketFactory = ssl == null ? null : thumbprintSocketFactory(ssl.getThumbprintVerifier());
      _authentication = authentication;
   }

   @Override
   public ServerConfigurator getServerConfigurator() {
      return this;
   }

   @Override
   public PrincipalDiscovery getPrincipalDiscovery() {
      return this;
   }

   @Override
   public PrincipalManagement getPrincipalManagement() {
      return this;
   }

   @Override
   public RoleManagement getRoleManagement() {
      return this;
   }

   @Override
   public void dispose() {
      _disposed = true;
   }

   @Override
   public Set<X509Certificate> getIssuersCertificates() {
      return certificates(call("getIssuersCertificates").get("certificates"));
   }

   @Override
   public Set<X509Certificate> getTrustedCertificates() {
      return certificates(call("getTrustedCertificates").get("certificates"));
   }

   @Override
   public SolutionUser findSolutionUser(String name) {
      Map<String, String> answer = call("findSolutionUser", "name", name);
      return answer.isEmpty() ? null : new SolutionUser(answer.get("name"),
         new SolutionDetails(certificate(answer.get("certificate")), answer.get("description")));
   }

   @Override
   public PrincipalId createLocalSolutionUser(String name, SolutionDetails details) {
      String certificate;
      try {
         certificate = Base64.getEncoder().encodeToString(details.getCertificate().getEncoded());
      } catch (CertificateException e) {
         throw new IllegalArgumentException("The solution certificate cannot be encoded", e);
      }
      Map<String, String> answer = call("createLocalSolutionUser", "name", name, "certificate", certificate,
         "description", details.getDescription());
      return new PrincipalId(answer.get("name"), answer.get("domain"));
   }

   @Override
   public void deleteLocalPrincipal(String name) {
      call("deleteLocalPrincipal", "name", name);
   }

   @Override
   public void setRole(PrincipalId principal, Role role) {
      call("grantRole", "name", principal.getName(), "role", role.name());
   }

   @Override
   public boolean grantWSTrustRole(PrincipalId principal, WSTrustRole role) {
      return Boolean.parseBoolean(call("grantRole", "name", principal.getName(), "role", role.name()).get("granted"));
   }

   @Override
   public void grantIDPProvisioningRole(PrincipalId principal, IDPProvisioningRole role) {
      call("grantRole", "name", principal.getName(), "role", role.name());
   }

   /**
    * Posts the operation with its arguments (name, value pairs; null values left out) and returns the answer.
    */
   private Map<String, String> call(String operation, String... arguments) {
      if (_disposed) {
         throw new IllegalStateException("The admin client has been disposed");
      }
      try {
         StringBuilder form = new StringBuilder("operation=").append(operation);
         for (int i = 0; i < arguments.length; i += 2) {
            if (arguments[i + 1] != null) {
               form.append('&').append(arguments[i]).append('=').append(URLEncoder.encode(arguments[i + 1], "UTF-8"));
            }
         }
         byte[] body = form.toString().getBytes(StandardCharsets.UTF_8);
         HttpsURLConnection connection = (HttpsURLConnection) _url.openConnection();
         if (_socketFactory != null) {
            connection.setSSLSocketFactory(_socketFactory);
         }
         connection.setRequestMethod("POST");
         connection.setDoOutput(true);
         connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
         if (_authentication != null) {
            authenticate(connection, body);
         }
         try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
         }
         int status = connection.getResponseCode();
         String text = read(status == HttpsURLConnection.HTTP_OK ? connection.getInputStream()
            : connection.getErrorStream());
         Map<String, String> answer = parse(text);
         if (status != HttpsURLConnection.HTTP_OK) {
            throw fault(answer.get("fault"), answer.containsKey("message") ? answer.get("message")
               : "The admin server answered " + status + ": " + text);
         }
         return answer;
      } catch (IOException e) {
         throw new InternalError("The admin server " + _url + " cannot be reached", e);
      }
   }

   private void authenticate(HttpsURLConnection connection, byte[] body) {
      Base64.Encoder base64 = Base64.getEncoder();
      connection.setRequestProperty("Authorization",
         "SAML " + base64.encodeToString(_authentication.getToken().toXml().getBytes(StandardCharsets.UTF_8)));
      if (_authentication.getPrivateKey() != null) {
         try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(_authentication.getPrivateKey());
            signature.update(body);
            connection.setRequestProperty("X-Request-Signature", base64.encodeToString(signature.sign()));
         } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot sign with the holder-of-key private key", e);
         }
      }
   }

   private static RuntimeException fault(String fault, String message) {
      switch (fault == null ? "" : fault) {
      case "NotAuthenticated":
         return new NotAuthenticatedException(message);
      case "NoPermission":
         return new NoPermissionException(message);
      case "InvalidPrincipal":
         return new InvalidPrincipalException(message);
      case "DuplicateSolutionCertificate":
         return new DuplicateSolutionCertificateException(message);
      default:
         return new InternalError(message);
      }
   }

   /**
    * @param encoded base64 DER certificates separated by commas
    */
   private static Set<X509Certificate> certificates(String encoded) {
      Set<X509Certificate> certificates = new HashSet<>();
      for (String certificate : encoded.split(",")) {
         certificates.add(certificate(certificate));
      }
      return certificates;
   }

   private static X509Certificate certificate(String base64) {
      try {
         return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
      } catch (CertificateException | IllegalArgumentException e) {
         throw new InternalError("The admin server answered an unreadable certificate", e);
      }
   }

   private static String read(InputStream in) throws IOException {
      if (in == null) {
         return "";
      }
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
         String line = reader.readLine();
         return line == null ? "" : line;
      }
   }

   private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
      Map<String, String> values = new HashMap<>();
      for (String pair : form.split("&")) {
         int eq = pair.indexOf('=');
         if (eq > 0) {
            values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1),
               "UTF-8"));
         }
      }
      return values;
   }

   /**
    * Trusts the server whose certificate's thumbprint the verifier matches, then lets the verifier refuse it.
    */
   private static SSLSocketFactory thumbprintSocketFactory(final ThumbprintVerifier verifier) {
      TrustManager trustManager = new X509TrustManager() {
         @Override
         public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            throw new CertificateException("The admin client does not accept client certificates");
         }

         @Override
         public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            String thumbprint = CertificateUtil.calculateFingerprint(chain[0]);
            ThumbprintVerifier.Result result = verifier.verify(thumbprint);
            if (result == ThumbprintVerifier.Result.MISMATCH) {
               throw new CertificateException("The admin server certificate " + thumbprint + " is not trusted");
            }
            try {
               verifier.onSuccess(chain, thumbprint, result, false, false);
            } catch (SSLException e) {
               throw new CertificateException(e);
            }
         }

         @Override
         public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
         }
      };
      try {
         SSLContext context = SSLContext.getInstance("TLS");
         context.init(null, new TrustManager[] { trustManager }, null);
         return context.getSocketFactory();
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Cannot set up TLS", e);
      }
   }
}
