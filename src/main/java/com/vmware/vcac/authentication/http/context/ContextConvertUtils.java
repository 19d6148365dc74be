/*
 * Static conversions between the SSO library's PrincipalId and the platform REST PrincipalId, into
 * the context Principal, and from REST Subtenant records into context Subtenants with their roles.
 * Each collection method builds a new ArrayList in the input's iteration order.
 */
package com.vmware.vcac.authentication.http.context;

import com.vmware.vcac.authentication.context.Principal;
import com.vmware.vcac.authentication.context.SubtenantRole;
import com.vmware.vcac.platform.rest.data.tenant.Subtenant;
import com.vmware.vim.sso.PrincipalId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract with a private constructor, so it can be neither instantiated nor subclassed elsewhere.
 */
public abstract class ContextConvertUtils {

  private ContextConvertUtils() {
  }

  /**
   * A null input gives an empty list; each subtenant's roles go into a HashSet, so roles equal by
   * SubtenantRole.equals collapse into one.
   */
  public static Collection<com.vmware.vcac.authentication.context.Subtenant> toContextSubtenants(
    Collection<Subtenant> subtenants) {
    if (null == subtenants) {
      return Collections.emptyList();
    }

    Collection<com.vmware.vcac.authentication.context.Subtenant> contextSubtenants = //
      new ArrayList<>(subtenants.size());

    for (Subtenant subtenant : subtenants) {
      Set<SubtenantRole> contextRoles = new HashSet<>();
      for (com.vmware.vcac.platform.rest.data.tenant.SubtenantRole role : //
      subtenant.getSubtenantRoles()) {
        contextRoles.add(new SubtenantRole(role.getId(), role.getName()));
      }
      contextSubtenants.add(new com.vmware.vcac.authentication.context.Subtenant(
        subtenant.getId(), subtenant.getName(), contextRoles));
    }
    return contextSubtenants;
  }

  /**
   * Unlike toContextSubtenants, a null collection is not handled and fails with
   * NullPointerException at size().
   */
  public static Collection<com.vmware.vcac.platform.rest.data.PrincipalId> toVcacPrincipalIds(
    Collection<PrincipalId> ssoIds) {
    Collection<com.vmware.vcac.platform.rest.data.PrincipalId> vcacIds = //
      new ArrayList<>(ssoIds.size());
    for (PrincipalId id : ssoIds) {
      vcacIds.add(toVcacPrincipalId(id));
    }
    return vcacIds;
  }

  public static com.vmware.vcac.platform.rest.data.PrincipalId toVcacPrincipalId(
    PrincipalId id) {
    return new com.vmware.vcac.platform.rest.data.PrincipalId(id.getName(), id.getDomain());
  }

  public static Collection<PrincipalId> toSsoPrincipalIds(
    Collection<com.vmware.vcac.platform.rest.data.PrincipalId> vcacIds) {
    Collection<PrincipalId> ssoIds = new ArrayList<>(vcacIds.size());
    for (com.vmware.vcac.platform.rest.data.PrincipalId id : vcacIds) {
      ssoIds.add(toSsoPrincipalId(id));
    }
    return ssoIds;
  }

  /**
   * Name and domain are carried over unchanged in both directions.
   */
  public static PrincipalId toSsoPrincipalId(com.vmware.vcac.platform.rest.data.PrincipalId id) {
    return new PrincipalId(id.getName(), id.getDomain());
  }

  public static Principal toPrincipal(com.vmware.vcac.platform.rest.data.PrincipalId id) {
    return new Principal(id.getName(), id.getDomain());
  }

  public static List<Principal> toPrincipals(
    Collection<com.vmware.vcac.platform.rest.data.PrincipalId> vcacIds) {
    List<Principal> principals = new ArrayList<>(vcacIds.size());
    for (com.vmware.vcac.platform.rest.data.PrincipalId id : vcacIds) {
      principals.add(toPrincipal(id));
    }
    return principals;
  }
}
