/* Stand-in for the vSphere SSO client SDK's DefaultSecurityTokenServiceFactory (com.vmware.vim.sso.client): creates STS clients. */
package com.vmware.vim.sso.client;

/**
 * Creates {@link SecurityTokenService} clients.
 */
public final class DefaultSecurityTokenServiceFactory {

   private DefaultSecurityTokenServiceFactory() {
   }

   public static SecurityTokenService getSecurityTokenService(SecurityTokenServiceConfig config) {
      return new SecurityTokenServiceImpl(config);
   }
}
