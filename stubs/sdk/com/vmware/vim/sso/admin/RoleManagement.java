/* Stand-in for the vSphere SSO admin client SDK's RoleManagement (com.vmware.vim.sso.admin): grants roles to principals. */
package com.vmware.vim.sso.admin;

import com.vmware.vim.sso.PrincipalId;

/**
 * Grants roles to principals of the SSO domain.
 */
public interface RoleManagement {

   /**
    * Roles in the SSO administration.
    */
   enum Role {
      Administrator
   }

   /**
    * Roles in the token service.
    */
   enum WSTrustRole {
      ActAsUser
   }

   /**
    * Roles for identity provider provisioning.
    */
   enum IDPProvisioningRole {
      IDPAdministrator
   }

   void setRole(PrincipalId principal, Role role);

   /**
    * @return whether the role was newly granted
    */
   boolean grantWSTrustRole(PrincipalId principal, WSTrustRole role);

   void grantIDPProvisioningRole(PrincipalId principal, IDPProvisioningRole role);
}
