package com.vmware.vcac.authentication.context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Security context of an authenticated request: who made it, for which tenant, with which authorities, groups and
 * subtenants.
 */
public class RequestSecurityContext implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Tenant currentTenant;
    private final Principal currentUser;
    private final AuthoritiesContext authoritiesContext;
    private final boolean solution;
    private final boolean suite;

    private List<Principal> delegationChain = Collections.emptyList();
    private List<Principal> groups = Collections.emptyList();
    private Collection<Subtenant> subtenants = Collections.emptyList();
    private Set<String> enabledFeatures = Collections.emptySet();
    private PersonDetail personDetail;

    public RequestSecurityContext(Tenant currentTenant, Principal currentUser, AuthoritiesContext authoritiesContext,
            boolean solution) {
        this(currentTenant, currentUser, authoritiesContext, solution, false);
    }

    /**
     * @param authoritiesContext the authorities of the user; {@code null} means none
     * @param solution           whether the user is a solution (a service) rather than a person
     * @param suite              whether the request comes from within the suite (internal token)
     */
    public RequestSecurityContext(Tenant currentTenant, Principal currentUser, AuthoritiesContext authoritiesContext,
            boolean solution, boolean suite) {
        this.currentTenant = currentTenant;
        this.currentUser = currentUser;
        this.authoritiesContext = authoritiesContext != null ? authoritiesContext : AuthoritiesContext.EMPTY_CONTEXT;
        this.solution = solution;
        this.suite = suite;
    }

    /**
     * Copy constructor: the copy has its own collections, so changing it leaves the original (e.g. a cached one) as
     * it is.
     */
    public RequestSecurityContext(RequestSecurityContext other) {
        this(other.currentTenant, other.currentUser, other.authoritiesContext, other.solution, other.suite);
        this.delegationChain = new ArrayList<>(other.delegationChain);
        this.groups = new ArrayList<>(other.groups);
        this.subtenants = new ArrayList<>(other.subtenants);
        this.enabledFeatures = new LinkedHashSet<>(other.enabledFeatures);
        this.personDetail = other.personDetail;
    }

    public Tenant getCurrentTenant() {
        return currentTenant;
    }

    public Principal getCurrentUser() {
        return currentUser;
    }

    public AuthoritiesContext getAuthoritiesContext() {
        return authoritiesContext;
    }

    /**
     * @return the top level authorities of the user
     */
    public Collection<String> getAuthorities() {
        return authoritiesContext.getAuthorities();
    }

    /**
     * @return the scopes in which the user has authorities
     */
    public Collection<String> getScopes() {
        return authoritiesContext.getScopes();
    }

    public Collection<String> getAuthoritiesInScope(String scope) {
        return authoritiesContext.getAuthoritiesInScope(scope);
    }

    public boolean isSolution() {
        return solution;
    }

    public boolean isSuite() {
        return suite;
    }

    public List<Principal> getDelegationChain() {
        return delegationChain;
    }

    public void setDelegationChain(List<Principal> delegationChain) {
        this.delegationChain = delegationChain != null ? delegationChain : Collections.<Principal>emptyList();
    }

    public List<Principal> getGroups() {
        return groups;
    }

    public void setGroups(List<Principal> groups) {
        this.groups = groups != null ? groups : Collections.<Principal>emptyList();
    }

    public Collection<Subtenant> getSubtenants() {
        return subtenants;
    }

    public void setSubtenants(Collection<Subtenant> subtenants) {
        this.subtenants = subtenants != null ? subtenants : Collections.<Subtenant>emptyList();
    }

    public Set<String> getEnabledFeatures() {
        return enabledFeatures;
    }

    public void setEnabledFeatures(Set<String> enabledFeatures) {
        this.enabledFeatures = enabledFeatures != null ? enabledFeatures : Collections.<String>emptySet();
    }

    public PersonDetail getPersonDetail() {
        return personDetail;
    }

    public void setPersonDetail(PersonDetail personDetail) {
        this.personDetail = personDetail;
    }
}
