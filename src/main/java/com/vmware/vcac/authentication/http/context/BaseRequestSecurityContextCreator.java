/*
 * Builds the RequestSecurityContext for an authenticated request from a token of type T;
 * subclasses say how to read the subject, groups, solution flag and cache key from the token.
 * buildSecurityContext either builds directly or goes through a SoftExpirableCache keyed per token
 * and tenant, serving a stale entry while a RequestSecurityContextRefresher rebuilds it on the
 * task executor. createRequestSecurityContext gathers tenant, subtenants, groups and authorities
 * from the four providers. The delegation chain hook runs last on every returned context.
 */
package com.vmware.vcac.authentication.http.context;

import com.vmware.vcac.authentication.context.AuthoritiesContext;
import com.vmware.vcac.authentication.context.PersonDetail;
import com.vmware.vcac.authentication.context.Principal;
import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.context.Subtenant;
import com.vmware.vcac.authentication.context.Tenant;
import com.vmware.vcac.platform.rest.data.PrincipalId;
import com.vmware.vcac.platform.rest.data.tenant.MembershipContext;
import com.vmware.vcac.platform.security.scope.SoftExpirableCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.SchedulingTaskExecutor;
import org.springframework.security.core.Authentication;

public abstract class BaseRequestSecurityContextCreator<T>
  implements RequestSecurityContextCreator<T> {

  private static final Logger logger = LoggerFactory.getLogger(RequestSecurityContextCreator.class);
  
  /**
   * Optional; when null nothing is cached and every call builds a fresh context. The refresher
   * writes into it from executor threads.
   */
  private final SoftExpirableCache<RequestSecurityContext> requestSecurityContextCache;
  /**
   * Optional; when null a stale cache entry is still served but never renewed in the background.
   */
  private final SchedulingTaskExecutor taskExecutor;
  private final CafeAuthoritiesProvider authoritiesProvider;
  private final CafeGroupsProvider groupsProvider;
  private final CafeTenantProvider tenantProvider;

  public BaseRequestSecurityContextCreator(
    CafeAuthoritiesProvider authoritiesProvider,
    CafeGroupsProvider groupsProvider,
    CafeTenantProvider tenantProvider,
    SoftExpirableCache<RequestSecurityContext> requestSecurityContextCache,
    SchedulingTaskExecutor taskExecutor) {

    this.authoritiesProvider = authoritiesProvider;
    this.groupsProvider = groupsProvider;
    this.tenantProvider = tenantProvider;
    this.requestSecurityContextCache = requestSecurityContextCache;
    this.taskExecutor = taskExecutor;
  }

  @Override
  public RequestSecurityContext buildSecurityContext(Authentication authentication, T token, String tenant) {
    RequestSecurityContext securityContext = null;
    // Solution tokens are never cached, so each such request rebuilds from the providers.
    if (this.requestSecurityContextCache == null || isSolution(token)) {
      logger
        .trace( //
          "Creating not cacheable authorization context for [{}].",
          getSubject(token));
      securityContext = createRequestSecurityContext(authentication, token, tenant);

    } else {

      // All tokens with the same key share one cached context, including the PersonDetail of
      // whichever authentication built it.
      final String key = generateKey(token, tenant);

      SoftExpirableCache.ExpirableValueWrapper<RequestSecurityContext> expirableValueWrapper = //
      this.requestSecurityContextCache.get(key);

      // The assignment inside the condition reads the cached value; an absent entry and an entry
      // holding null both lead to a synchronous rebuild that replaces it.
      if (expirableValueWrapper == null || (securityContext = expirableValueWrapper.get()) == null) {
        logger.trace( //
          "Requesting new authorization context for [{}] ...",
          key);

        securityContext = createRequestSecurityContext(authentication, token, tenant);
        requestSecurityContextCache.put(key, securityContext);
        logger.trace( //
          "Authorization context created and cached for [{}]",
          key);
      } else if (this.taskExecutor != null && expirableValueWrapper.updateLastRefreshedTimeIfForRefresh()) {
        logger.trace( //
          "Starting authorization context background renewal for [{}].",
          key);

        // The taskExecutor null check runs first, so without an executor the wrapper's refresh
        // state is never touched. This request still gets the existing cached value; the refresher
        // overwrites the key later.
        RequestSecurityContextRefresher<T> refresher = //
          new RequestSecurityContextRefresher<T>(key, authentication, token, tenant, this);
        // The Future from submit is discarded, so an exception during the rebuild stays in it and
        // the old entry remains cached.
        taskExecutor.submit(refresher);
      }
      // Hand out a copy of the cached context
      securityContext = new RequestSecurityContext(securityContext);
    }
    // Runs after the cache step, so per-token data goes on the returned copy rather than on the
    // instance held in the cache.
    addDelegationChain(token, securityContext);
    return securityContext;
  }

  /**
   * Solution tokens skip every provider: empty authorities, no subtenants, only the token's
   * groups. Otherwise a CafeMembershipProvider may replace tenant, subtenants, user and groups
   * from its membership context, while any other groups provider adds custom groups before
   * subtenants and authorities are looked up.
   */
  private RequestSecurityContext createRequestSecurityContext(Authentication authentication, T token, String tenant) {
    AuthoritiesContext authorizationContext = AuthoritiesContext.EMPTY_CONTEXT;
    
    Tenant tenantInfo = null;
    Collection<Subtenant> subtenants = Collections.emptyList();
    
    boolean isSolution = isSolution(token);
    
    PrincipalId user = getSubject(token);
    Collection<PrincipalId> ssoGroups = getGroups(token);
    // Copied so that adding custom groups does not change the collection returned by getGroups.
    Collection<PrincipalId> allGroups = new ArrayList<>(ssoGroups);
    
    if (!isSolution) {
      // Unlike allGroups this lookup list also holds the subject, e.g. groups [g1, g2] and user u
      // give [g1, g2, u].
      Collection<PrincipalId> principals = toCollection(ssoGroups, user); 
      if (groupsProvider instanceof CafeMembershipProvider) {
        CafeMembershipProvider cafeMembershipProvider = (CafeMembershipProvider) groupsProvider;
        PrincipalSecurityContext principalSecurityContext =
          cafeMembershipProvider.findPrincipalSecurityContext(
            tenant, principals, user);

        MembershipContext membershipContext = null;
        // Authorities come from principalSecurityContext even when its membership context or
        // current user is missing; tenant, subtenants, user and groups then keep their defaults.
        if (null != principalSecurityContext) {
          
          membershipContext = principalSecurityContext.getMembershipContext();
          
          PrincipalId currentUserPrincipal = null;
          if (null != membershipContext &&
              (currentUserPrincipal = membershipContext.getCurrentUserPrincipal()) != null) {
            tenantInfo = new Tenant(membershipContext.getTenant()); 
            subtenants = ContextConvertUtils.toContextSubtenants(membershipContext.getSubtenants());
            
            user = currentUserPrincipal;
            
            principals = membershipContext.getPrincipals();
            allGroups = principals;
          }
          
          authorizationContext = principalSecurityContext.getAuthoritiesContext();
        } else {
          logger.warn("No principal context for user [" + user + "] loaded");
          authorizationContext = authoritiesProvider.findUserAuthorites(tenant, principals);
        }
        
      } else {
        
        Collection<PrincipalId> customGroups = groupsProvider.findCustomGroups(tenant, principals);
        allGroups.addAll(customGroups);
        // Custom groups go into both lists before the two lookups below, so subtenants and
        // authorities are resolved with them.
        principals.addAll(customGroups);
        subtenants = groupsProvider.findSubtenants(tenant, principals);
        authorizationContext = authoritiesProvider.findUserAuthorites(tenant, principals);
      }
    }
    //Fallback to default behavior.
    if (tenantInfo == null) {
      // Reached for solution tokens and whenever no membership context with a current user was
      // found.
      tenantInfo = new Tenant(tenantProvider.getTenantId(tenant));
    }

    RequestSecurityContext securityContext = new RequestSecurityContext(
      tenantInfo,
      toPrincipal(user),
      //Authorization context for the current request.
      authorizationContext,
      isSolution);

    securityContext.setGroups(toPrincipals(allGroups));
    securityContext.setSubtenants(subtenants);

    securityContext.setPersonDetail(createPersonDetail(authentication));
    return securityContext;
  }

  /**
   * The result is copied before use and not modified here.
   */
  protected abstract Collection<PrincipalId> getGroups(T token);

  protected abstract PrincipalId getSubject(T token);

  /**
   * Equal keys share one cached context, so the key must differ wherever the built context should.
   */
  protected abstract String generateKey(T token, String tenant);

  protected abstract boolean isSolution(T token);

  /**
   * Does nothing by default; called on every returned context, cached or not.
   */
  protected void addDelegationChain(T token, RequestSecurityContext securityContext) { }

  protected List<Principal> toPrincipals(Collection<PrincipalId> principalIds) {
    List<Principal> principals = new ArrayList<>(principalIds.size());
    for (PrincipalId principalId : principalIds) {
      principals.add(toPrincipal(principalId));
    }
    return principals;
  }

  protected Principal toPrincipal(PrincipalId principalId) {
    return new Principal(principalId.getName(), principalId.getDomain());
  }

  /**
   * Null when the authentication does not implement HasPersonDetails.
   */
  private PersonDetail createPersonDetail(Authentication authentication) {
    if (authentication instanceof HasPersonDetails) {
      return ((HasPersonDetails) authentication).getPersonDetails();
    }
    return null;
  }
  
  /**
   * Returns a new list with the principal appended last; the input is left unchanged.
   */
  private Collection<PrincipalId> toCollection(Collection<PrincipalId> principals, PrincipalId principal) {
    Collection<PrincipalId> all = new ArrayList<>(principals);
    all.add(principal);
    return all;
  }
  
  /**
   * Background task that cleans up expired entries and renews a cached security context.
   */
  static class RequestSecurityContextRefresher<T> implements Runnable {
    private final String key;
    private final Authentication authentication;
    private final T token;
    private final String tenant;
    private final BaseRequestSecurityContextCreator<T> creator;

    private RequestSecurityContextRefresher(String key, Authentication authentication, T token, String tenant,
      BaseRequestSecurityContextCreator<T> creator) {
      this.key = key;
      this.authentication = authentication;
      this.token = token;
      this.tenant = tenant;
      this.creator = creator;
    }

    @Override
    public void run() {
      logger.trace("Authorization context check for expired entities and cleanup triggered by [{}].", key);
      creator.requestSecurityContextCache.cleanUpExpired();
      RequestSecurityContext securityContext = creator.createRequestSecurityContext(this.authentication, this.token, this.tenant);
      creator.requestSecurityContextCache.put(key, securityContext);
      logger.trace("Authorization context background renewal completed. The cache value for [{}] is renewed.", key);
    }

  }
}
