/*
 * Base for Spring Security providers that authenticate token authentications; it holds shared
 * collaborators and helpers for subclasses. Spring first injects the optional mapper, groups
 * provider and tenant provider. afterPropertiesSet then fills any that are still null with
 * defaults, and it resolves a ConfigurationData bean or creates a local one, so the getters and
 * helpers depend on initialization having run. mapAuthorities flattens a security context's
 * authorities for the configured mapper, and getFeatures reports enabled feature names. Cache
 * invalidation events clear the request security context cache.
 */
package com.vmware.vcac.authentication.http.spring;

import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.context.Subtenant;
import com.vmware.vcac.authentication.http.context.CafeGroupsProvider;
import com.vmware.vcac.authentication.http.context.CafeTenantProvider;
import com.vmware.vcac.authentication.http.context.SimpleTenantProviderImpl;
import com.vmware.vcac.authentication.http.spring.mapper.AuthoritiesToGrantedAuthoritiesMapper;
import com.vmware.vcac.authentication.http.spring.mapper.SimpleAuthoritiesToGrantedAuthoritiesMapper;
import com.vmware.vcac.platform.rest.data.PrincipalId;
import com.vmware.vcac.platform.security.scope.CacheInvalidationEvent;
import com.vmware.vcac.platform.security.scope.SoftExpirableCache;
import com.vmware.vcac.platform.service.config.ConfigurationData;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.SchedulingTaskExecutor;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.GrantedAuthority;

public abstract class BaseSamlAuthenticationProvider implements AuthenticationProvider,
        InitializingBean, ApplicationListener<CacheInvalidationEvent>, ApplicationContextAware {

  /**
   * The logger is created from getClass(), so log output is attributed to the concrete subclass.
   */
  protected final Logger logger = LoggerFactory.getLogger(this.getClass());

  private ApplicationContext applicationContext;
  private SchedulingTaskExecutor taskExecutor;
  private AuthoritiesToGrantedAuthoritiesMapper grantedAuthoritiesMapper;
  @Autowired(required = false)
  private CafeGroupsProvider groupsProvider;
  @Autowired(required = false)
  private CafeTenantProvider tenantProvider;
  private ConfigurationData configurationData;

  /**
   * Optional; when it is unset, invalidation events do nothing.
   */
  private SoftExpirableCache<RequestSecurityContext> requestSecurityContextCache;

  @Override
  public boolean supports(Class<?> authentication) {
    // Accepts AbstractTokenAuthenticationToken and any subclass of it; other authentication types
    // are left to other providers.
    return AbstractTokenAuthenticationToken.class.isAssignableFrom(authentication);
  }

  protected Collection<? extends GrantedAuthority> mapAuthorities(
          RequestSecurityContext securityContext) {
    // Map the union of the top level authorities and the authorities of every scope.
    Collection<String> authorities = new HashSet<String>(securityContext.getAuthorities());

    for (String scope : securityContext.getScopes()) {
      authorities.addAll(securityContext.getAuthoritiesInScope(scope));
    }

    // The mapper is non-null here only after the setter or afterPropertiesSet has run.
    return grantedAuthoritiesMapper.getGrantedAuthorities(authorities);
  }

  /**
   * The Default AuthoritiesToGrantedAuthoritiesMapper to be used for mapping
   *
   * The default is {@link SimpleAuthoritiesToGrantedAuthoritiesMapper}
   *
   * @param grantedAuthoritiesMapper
   *          the mapper
   */
  public void setGrantedAuthoritiesMapper(
          AuthoritiesToGrantedAuthoritiesMapper grantedAuthoritiesMapper) {
    this.grantedAuthoritiesMapper = grantedAuthoritiesMapper;
  }

  public void setTaskExecutor(SchedulingTaskExecutor taskExecutor) {
    this.taskExecutor = taskExecutor;
  }

  public void setRequestSecurityContextCache(SoftExpirableCache<RequestSecurityContext> requestSecurityContextCache){
    this.requestSecurityContextCache = requestSecurityContextCache;
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    // Defaults are applied only where nothing was injected or set, so explicit configuration wins.
    if (null == grantedAuthoritiesMapper) {
      grantedAuthoritiesMapper = new SimpleAuthoritiesToGrantedAuthoritiesMapper();
    }
    if (null == groupsProvider) {
      groupsProvider = new NullGroupsProvider();
    }
    if (null == tenantProvider) {
      tenantProvider = new SimpleTenantProviderImpl();
    }

    // Spring calls setApplicationContext before afterPropertiesSet, so the context is available
    // here. Ancestors are searched, so a ConfigurationData bean in a parent context is found.
    String[] beanNames = BeanFactoryUtils.beanNamesForTypeIncludingAncestors(this.applicationContext, ConfigurationData.class);
    if (beanNames.length > 0) {
      // When several beans match, the first name returned is used.
      String configDataName = beanNames[0];
      configurationData = this.applicationContext.getBean(configDataName, ConfigurationData.class);
    } else {
      logger.debug("No ConfigurationData bean defined, a local copy will be created");
      // The local instance is newly created here, so it is not shared with other beans.
      configurationData = new ConfigurationData();
    }
  }

  @Override
  public void onApplicationEvent(CacheInvalidationEvent event) {
    if (requestSecurityContextCache != null){
      logger.debug("Invalidate security context cache because of: {}", event);
      // The whole cache is cleared, so every cached security context is dropped whatever the event
      // concerns.
      requestSecurityContextCache.clear();
    }
  }

  protected SchedulingTaskExecutor getTaskExecutor() {
    return taskExecutor;
  }

  protected SoftExpirableCache<RequestSecurityContext> getRequestSecurityContextCache(){
    return requestSecurityContextCache;
  }

  /**
   * The CafeGroupsProvider to be used to resolve custom groups and subtenants.
   *
   * The default is a provider that finds none.
   *
   * @param groupsProvider
   *          the groups provider
   */
  public void setGroupsProvider(CafeGroupsProvider groupsProvider) {
    this.groupsProvider = groupsProvider;
  }

  protected CafeGroupsProvider getGroupsProvider() {
    return groupsProvider;
  }

  public void setTenantProvider(CafeTenantProvider tenantProvider) {
    this.tenantProvider = tenantProvider;
  }

  protected CafeTenantProvider getTenantProvider() {
    return tenantProvider;
  }

  /**
   * Fallback when no groups provider is injected or set; both lookups return an immutable empty
   * list for any tenant or principals.
   */
  private static class NullGroupsProvider implements CafeGroupsProvider {

    @Override
    public Collection<PrincipalId> findCustomGroups(String tenant,
                                                    Collection<PrincipalId> principalIds) {
      return Collections.emptyList();
    }

    @Override
    public Collection<Subtenant> findSubtenants(String tenant,
                                                Collection<PrincipalId> principalIds) {
      return Collections.emptyList();
    }
  }

  protected Set<String> getFeatures() {
    // configurationData is set only in afterPropertiesSet, which must run before this method.
    Set<String> loaded = configurationData.getEnabledFeatureSet();
    // A new set is built on each call, so callers can add to it without changing the
    // configuration's own set. For example, enabled {a} with Horizon SSO on gives {a, horizon}; a
    // null enabled set with it off gives an empty set.
    Set<String> features = new HashSet<String>();
    if (loaded != null) {
      features.addAll(loaded);
    }

    if (configurationData.isHorizonSso()) {
      features.add("horizon");
    }
    return features;
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }
}
