/* Stand-in for the vSphere SSO admin client SDK's VmomiClientFactory (com.vmware.vim.sso.admin.client.vmomi): creates admin client factories. */
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.client.ClientConfiguration;

/**
 * Creates {@link AdminClientFactory}s that talk to an admin server.
 */
public final class VmomiClientFactory {

   private VmomiClientFactory() {
   }

   public static AdminClientFactory createAdminClientFactory(final VmomiClientConfiguration configuration) {
      return new AdminClientFactory() {
         @Override
         public AdminClient createAdminClient() {
            return new VmomiAdminClient(configuration, null);
         }

         @Override
         public AdminClient createAdminClient(ClientConfiguration clientConfiguration) {
            return new VmomiAdminClient(configuration, clientConfiguration.getAuthenticationData());
         }
      };
   }
}
