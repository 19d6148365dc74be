/* Stand-in for the vSphere SSO admin client SDK's VmomiClientFactory (com.vmware.vim.sso.admin.client.vmomi): creates admin client factories. */
package com.vmware.vim.sso.admin.client.vmomi;

import com.vmware.vim.sso.admin.client.AdminClientFactory;

/**
 * Creates {@link AdminClientFactory}s that talk to an admin server.
 */
public final class VmomiClientFactory {

   private VmomiClientFactory() {
   }

   public static AdminClientFactory createAdminClientFactory(VmomiClientConfiguration configuration) {
      throw new UnsupportedOperationException("The admin client is not implemented yet");
   }
}
