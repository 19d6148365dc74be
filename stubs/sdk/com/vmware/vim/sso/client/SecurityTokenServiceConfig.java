/* Stand-in for the vSphere SSO client SDK's SecurityTokenServiceConfig (com.vmware.vim.sso.client): how to reach and trust an STS. */
package com.vmware.vim.sso.client;

import java.net.Proxy;
import java.net.URL;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;

/**
 * Configuration of a {@link SecurityTokenService} client.
 */
public final class SecurityTokenServiceConfig {

   private final ConnectionConfig _connectionConfig;
   private final X509Certificate[] _trustedRootCertificates;
   private final HolderOfKeyConfig _holderOfKeyConfig;

   /**
    * @param connectionConfig        where the STS is and which SSL certificates it may present
    * @param trustedRootCertificates certificates that sign the issued tokens
    * @param executorService         runs the STS requests, may be {@code null}; this stand-in sends them itself
    */
   public SecurityTokenServiceConfig(ConnectionConfig connectionConfig, X509Certificate[] trustedRootCertificates,
      ExecutorService executorService) {
      this(connectionConfig, trustedRootCertificates, executorService, null);
   }

   /**
    * @param holderOfKeyConfig the key and certificate of the token requester, {@code null} for bearer requests
    */
   public SecurityTokenServiceConfig(ConnectionConfig connectionConfig, X509Certificate[] trustedRootCertificates,
      ExecutorService executorService, HolderOfKeyConfig holderOfKeyConfig) {
      _connectionConfig = connectionConfig;
      _trustedRootCertificates = trustedRootCertificates;
      _holderOfKeyConfig = holderOfKeyConfig;
   }

   public ConnectionConfig getConnectionConfig() {
      return _connectionConfig;
   }

   public X509Certificate[] getTrustedRootCertificates() {
      return _trustedRootCertificates;
   }

   public HolderOfKeyConfig getHolderOfKeyConfig() {
      return _holderOfKeyConfig;
   }

   /**
    * The STS URL and the certificates its SSL endpoint is trusted by.
    */
   public static final class ConnectionConfig {

      private final URL _url;
      private final X509Certificate[] _sslTrustedCertificates;
      private final Proxy _proxy;

      /**
       * @param proxy the proxy to connect through, {@code null} for a direct connection
       */
      public ConnectionConfig(URL url, X509Certificate[] sslTrustedCertificates, Proxy proxy) {
         _url = url;
         _sslTrustedCertificates = sslTrustedCertificates;
         _proxy = proxy;
      }

      public URL getUrl() {
         return _url;
      }

      public X509Certificate[] getSslTrustedCertificates() {
         return _sslTrustedCertificates;
      }

      public Proxy getProxy() {
         return _proxy;
      }
   }

   /**
    * The private key and certificate that holder-of-key requests are signed with.
    */
   public static final class HolderOfKeyConfig {

      private final PrivateKey _privateKey;
      private final X509Certificate _certificate;

      /**
       * @param keyStorePassword password of the key store holding the key, {@code null} when the key is given directly;
       *                         this stand-in takes the key as it is
       */
      public HolderOfKeyConfig(PrivateKey privateKey, X509Certificate certificate, char[] keyStorePassword) {
         _privateKey = privateKey;
         _certificate = certificate;
      }

      public PrivateKey getPrivateKey() {
         return _privateKey;
      }

      public X509Certificate getCertificate() {
         return _certificate;
      }
   }
}
