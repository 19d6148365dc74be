/* Stand-in for the vSphere SSO admin client SDK's principal management service (com.vmware.vim.sso.admin), returned by AdminClient.getPrincipalManagement(). */
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.PrincipalId;

/**
 * Creates and deletes principals of the local SSO domain.
 */
public interface PrincipalManagement {

   PrincipalId createLocalSolutionUser(String name, SolutionDetails details);

   void deleteLocalPrincipal(String name);
}
