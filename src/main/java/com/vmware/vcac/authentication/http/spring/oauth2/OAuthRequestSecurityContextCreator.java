/*
 * Builds a RequestSecurityContext from an OAuthToken by overriding the token-specific steps of
 * BaseRequestSecurityContextCreator. The subject comes from the token and no groups are supplied.
 * The cache key combines subject and tenant, and the delegation chain holds the token's client. A
 * token counts as a solution when its principal type names a service.
 */
package com.vmware.vcac.authentication.http.spring.oauth2;

import com.vmware.horizon.common.api.token.SuiteToken;
import com.vmware.vcac.authentication.context.Principal;
import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.http.context.BaseRequestSecurityContextCreator;
import com.vmware.vcac.authentication.http.context.CafeAuthoritiesProvider;
import com.vmware.vcac.authentication.http.context.CafeGroupsProvider;
import com.vmware.vcac.authentication.http.context.CafeTenantProvider;
import com.vmware.vcac.platform.rest.data.PrincipalId;
import com.vmware.vcac.platform.security.scope.SoftExpirableCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.scheduling.SchedulingTaskExecutor;
import org.springframework.util.Assert;

/**
 * The role of this class is to build an instance of RequestSecurityContext
 * from an OAuth token.
 */
public class OAuthRequestSecurityContextCreator extends BaseRequestSecurityContextCreator<OAuthToken> {

   /**
    * All collaborators, including the context cache and task executor, are passed to the base
    * class unchanged.
    */
   public OAuthRequestSecurityContextCreator(CafeAuthoritiesProvider cafeAuthoritiesProvider, CafeGroupsProvider cafeGroupsProvider,
         CafeTenantProvider cafeTenantProvider, SoftExpirableCache<RequestSecurityContext> requestSecurityContextCache,
         SchedulingTaskExecutor taskExecutor) {
      super(cafeAuthoritiesProvider, cafeGroupsProvider, cafeTenantProvider, requestSecurityContextCache, taskExecutor);
   }

   /**
    * The returned list is immutable, so callers cannot add groups to it.
    */
   @Override
   protected Collection<PrincipalId> getGroups(OAuthToken token) {
      // Groups are not taken from OAuth tokens.
      return Collections.emptyList();
   }

   @Override
   protected PrincipalId getSubject(OAuthToken token) {
      return token.getSubject();
   }

   /**
    * The key is subject, slash, tenant, so the same user in two tenants gets separate cache
    * entries; a subject rendering as user1@domain in tenant qe gives user1@domain/qe, and a null
    * tenant appends the text null.
    */
   @Override
   protected String generateKey(OAuthToken token, String tenant) {
      StringBuilder sb = new StringBuilder();

      PrincipalId id = token.getSubject();

      sb.append(id.toString());
      sb.append("/");
      sb.append(tenant);

      return sb.toString();
   }

   /**
    * Replaces any chain already on the context; the domain is fixed to vsphere.local whatever the
    * tenant.
    */
   @Override
   protected void addDelegationChain(OAuthToken token, RequestSecurityContext securityContext) {
      List<Principal> delegationChain = new ArrayList<Principal>();

      // The delegation chain holds a single principal for the token's client id.
      delegationChain.add(new Principal(token.getClientId(), "vsphere.local"));

      securityContext.setDelegationChain(delegationChain);
   }

   /**
    * A null token or suite token fails the asserts with IllegalArgumentException; the match is a
    * case-insensitive substring test, so a null principal type yields false.
    */
   @Override
   protected boolean isSolution(OAuthToken token) {
      Assert.notNull(token, "token argument should not be null.");
      Assert.notNull(token.getSuiteToken(), "token.suiteToken argument should not be null.");

      String principalType = token.getSuiteToken().getPrincipalType();
      boolean isSolution = StringUtils.containsIgnoreCase(principalType, SuiteToken.PrincipalType.SERVICE.toString());

      return isSolution;
   }

}
