/* Stand-in for the WebSSO client library's IDPConfiguration (com.vmware.identity.websso.client): what the IdP metadata says. */
package com.vmware.identity.websso.client;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * An identity provider as read from its SAML metadata.
 */
public final class IDPConfiguration {

   private String _alias;
   private final String _entityID;
   private final X509Certificate _signingCertificate;
   private final List<String> _nameIDFormats;
   private final List<SingleSignOnService> _singleSignOnServices;
   private final List<SingleLogoutService> _singleLogoutServices;

   /**
    * @param alias the name this configuration is kept under in {@link MetadataSettings}
    */
   public IDPConfiguration(String alias, String entityID, X509Certificate signingCertificate,
      List<String> nameIDFormats, List<SingleSignOnService> singleSignOnServices,
      List<SingleLogoutService> singleLogoutServices) {
      _alias = alias;
      _entityID = entityID;
      _signingCertificate = signingCertificate;
      _nameIDFormats = nameIDFormats;
      _singleSignOnServices = singleSignOnServices;
      _singleLogoutServices = singleLogoutServices;
   }

   public String getAlias() {
      return _alias;
   }

   public void setAlias(String alias) {
      _alias = alias;
   }

   public String getEntityID() {
      return _entityID;
   }

   public X509Certificate getSigningCertificate() {
      return _signingCertificate;
   }

   public List<String> getNameIDFormats() {
      return _nameIDFormats;
   }

   public List<SingleSignOnService> getSingleSignOnServices() {
      return _singleSignOnServices;
   }

   public List<SingleLogoutService> getSingleLogoutServices() {
      return _singleLogoutServices;
   }
}
