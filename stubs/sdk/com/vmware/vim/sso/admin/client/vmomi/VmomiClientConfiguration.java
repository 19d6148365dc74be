/* Stand-in for the vSphere SSO admin client SDK's VmomiClientConfiguration (com.vmware.vim.sso.admin.client.vmomi): where the admin server is and how to trust it. */
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;

/**
 * Configuration of the connection to an SSO admin server.
 */
public final class VmomiClientConfiguration {

   /**
    * Admin server API versions.
    */
   public enum Version {
      Version2
   }

   private final URI _serviceUri;
   private final SslConfiguration _sslConfiguration;

   private VmomiClientConfiguration(Builder builder) {
      _serviceUri = builder._serviceUri;
      _sslConfiguration = builder._sslConfiguration;
   }

   public URI getServiceUri() {
      return _serviceUri;
   }

   /**
    * @return the SSL settings, {@code null} if none were given
    */
   public SslConfiguration getSslConfiguration() {
      return _sslConfiguration;
   }

   /**
    * Builds a {@link VmomiClientConfiguration}.
    */
   public static final class Builder {

      private final URI _serviceUri;
      private SslConfiguration _sslConfiguration;

      /**
       * @param version the admin API version; this stand-in serves one
       */
      public Builder(URI serviceUri, Version version) {
         _serviceUri = serviceUri;
      }

      public Builder setSslConfiguration(SslConfiguration sslConfiguration) {
         _sslConfiguration = sslConfiguration;
         return this;
      }

      public VmomiClientConfiguration createConfig() {
         return new VmomiClientConfiguration(this);
      }
   }

   /**
    * Decides which server certificates are trusted: by their thumbprint.
    */
   public static final class SslConfiguration {

      private final ThumbprintVerifier _thumbprintVerifier;

      public SslConfiguration(ThumbprintVerifier thumbprintVerifier) {
         _thumbprintVerifier = thumbprintVerifier;
      }

      public ThumbprintVerifier getThumbprintVerifier() {
         return _thumbprintVerifier;
      }
   }
}
