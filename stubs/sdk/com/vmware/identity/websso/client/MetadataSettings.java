/* Stand-in for the WebSSO client library's MetadataSettings (com.vmware.identity.websso.client): the known IdP configurations. */
package com.vmware.identity.websso.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory, thread-safe store of {@link IDPConfiguration}s, kept under their alias.
 */
public class MetadataSettings {

   private final Map<String, IDPConfiguration> _idpConfigurations = new ConcurrentHashMap<>();

   /**
    * Adds the configuration under its alias, replacing one with the same alias.
    */
   public void addIDPConfiguration(IDPConfiguration configuration) {
      _idpConfigurations.put(configuration.getAlias(), configuration);
   }

   /**
    * @return the configuration with that alias, {@code null} if there is none
    */
   public IDPConfiguration getIDPConfiguration(String alias) {
      return _idpConfigurations.get(alias);
   }

   public void removeIDPConfiguration(String alias) {
      _idpConfigurations.remove(alias);
   }
}
