/* Stand-in for the WebSSO client library's SingleSignOnService (com.vmware.identity.websso.client): an IdP's single sign-on endpoint. */
package com.vmware.identity.websso.client;

/**
 * A single sign-on endpoint of an identity provider: its URL and SAML binding.
 */
public final class SingleSignOnService {

   private final String _location;
   private final String _binding;

   public SingleSignOnService(String location, String binding) {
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
