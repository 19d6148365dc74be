/* Stand-in for the WebSSO client library's SingleLogoutService (com.vmware.identity.websso.client): an IdP's single logout endpoint. */
package com.vmware.identity.websso.client;

/**
 * A single logout endpoint of an identity provider: its URL and SAML binding.
 */
public final class SingleLogoutService {

   private final String _location;
   private final String _binding;

   public SingleLogoutService(String location, String binding) {
      _location = location;
      _binding = binding;
   }

   public String getLocation() {
      return _location;
   }

   public String getBinding() {
      return _binding;
   }
}
