/* Stand-in for the vSphere SSO admin client SDK's AdminClient (com.vmware.vim.sso.admin.client): a session with the SSO admin server. */
package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.admin.PrincipalDiscovery;
import com.vmware.vim.sso.admin.PrincipalManagement;
import com.vmware.vim.sso.admin.RoleManagement;
import com.vmware.vim.sso.admin.ServerConfigurator;

/**
 * Entry point to the admin server's services.
 */
public interface AdminClient {

   ServerConfigurator getServerConfigurator();

   PrincipalDiscovery getPrincipalDiscovery();

   PrincipalManagement getPrincipalManagement();

   RoleManagement getRoleManagement();

   /**
    * Releases the client's resources; it cannot be used afterwards.
    */
   void dispose();
}
