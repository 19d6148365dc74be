/* Stand-in for the vSphere SSO SDK's PrincipalId (com.vmware.vim.sso): a principal's name and domain. */
package com.vmware.vim.sso;

import java.util.Objects;

/**
 * Identifies a principal (user, group or solution) by its name and domain.
 */
public final class PrincipalId {

   private final String _name;
   private final String _domain;

   public PrincipalId(String name, String domain) {
      _name = name;
      _domain = domain;
   }

   public String getName() {
      return _name;
   }

   public String getDomain() {
      return _domain;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof PrincipalId)) {
         return false;
      }
      PrincipalId other = (PrincipalId) obj;
      return Objects.equals(_name, other._name) && Objects.equals(_domain, other._domain);
   }

   @Override
   public int hashCode() {
      return Objects.hash(_name, _domain);
   }

   @Override
   public String toString() {
      return _name + "@" + _domain;
   }
}
