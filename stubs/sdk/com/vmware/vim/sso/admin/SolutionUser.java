/* Stand-in for the vSphere SSO admin client SDK's SolutionUser (com.vmware.vim.sso.admin): a registered solution user. */
package com.vmware.vim.sso.admin;

/**
 * A solution user: its name and details.
 */
public final class SolutionUser {

   private final String _name;
   private final SolutionDetails _details;

   public SolutionUser(String name, SolutionDetails details) {
      _name = name;
      _details = details;
   }

   public String getName() {
      return _name;
   }

   public SolutionDetails getDetails() {
      return _details;
   }
}
