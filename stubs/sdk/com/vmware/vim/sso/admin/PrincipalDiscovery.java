/* Stand-in for the vSphere SSO admin client SDK's principal discovery service (com.vmware.vim.sso.admin), returned by AdminClient.getPrincipalDiscovery(). */
package com.vmware.vim.sso.admin;

/**
 * Looks up principals.
 */
public interface PrincipalDiscovery {

   /**
    * @return the solution user, {@code null} if there is none with that name
    */
   SolutionUser findSolutionUser(String name);
}
