/*
 * Binds the base creator to SAML tokens: subject, group list, solution flag and delegation chain
 * all come from the SamlToken, with SSO principal ids converted to platform ids through
 * ContextConvertUtils. Cache keys combine the subject, the tenant and a hash of the sorted group
 * names.
 */
package com.vmware.vcac.authentication.http.context;

import com.vmware.vcac.authentication.context.Principal;
import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.platform.security.scope.SoftExpirableCache;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.SchedulingTaskExecutor;

public class DefaultRequestSecurityContextCreator
  extends BaseRequestSecurityContextCreator<SamlToken> {
  
  static final Logger logger =
    LoggerFactory.getLogger(DefaultRequestSecurityContextCreator.class);

  public DefaultRequestSecurityContextCreator(
    CafeAuthoritiesProvider authoritiesProvider, CafeGroupsProvider groupsProvider,
    CafeTenantProvider tenantProvider, SoftExpirableCache<RequestSecurityContext> requestSecurityContextCache,
    SchedulingTaskExecutor taskExecutor) {
    super(authoritiesProvider, groupsProvider, tenantProvider, requestSecurityContextCache, taskExecutor);
  }

  @Override
  protected void addDelegationChain(SamlToken samlToken, RequestSecurityContext securityContext) {
    // Each delegate's subject becomes a Principal in chain order; an empty chain still sets an
    // empty list.
    List<Principal> delegationList = new ArrayList<>();

    List<SamlToken.TokenDelegate> delegationChain = samlToken.getDelegationChain();
    for (SamlToken.TokenDelegate tokenDelegate : delegationChain) {
      delegationList.add(toPrincipal( //
        ContextConvertUtils.toVcacPrincipalId(tokenDelegate.getSubject())));
    }
    securityContext.setDelegationChain(delegationList);
  }

  @Override
  protected boolean isSolution(SamlToken samlToken) {

    return samlToken.isSolution();
  }

  /**
   * principalId/targetTenant-hash
   */
  @Override
  protected String generateKey(SamlToken token, String tenant) {
    StringBuilder sb = new StringBuilder();
    PrincipalId principal = token.getSubject();
    sb.append(principal.toString());

    sb.append("/");
    sb.append(tenant);
    sb.append("-");

    // The TreeSet drops duplicate names, and a Set's hashCode sums its element hashes, so group
    // order never changes the key. With no groups the hash is 0, giving "S/t1-0" for subject S and
    // tenant t1; a negative hash yields a second dash.
    TreeSet<String> sortedGroups = new TreeSet<String>();
    for (PrincipalId principalId : token.getGroupList()) {
      sortedGroups.add(principalId.toString());
    }
    sb.append(sortedGroups.hashCode());

    return sb.toString();
  }

  @Override
  protected Collection<com.vmware.vcac.platform.rest.data.PrincipalId> getGroups(SamlToken token) {
    return ContextConvertUtils.toVcacPrincipalIds(token.getGroupList());
  }

  @Override
  protected com.vmware.vcac.platform.rest.data.PrincipalId getSubject(SamlToken token) {
    return ContextConvertUtils.toVcacPrincipalId(token.getSubject());
  }

}
