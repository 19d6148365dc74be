package com.vmware.vcac.platform.rest.data.tenant;

import com.vmware.vcac.platform.rest.data.PrincipalId;

import java.util.Collection;
import java.util.Collections;

/**
 * What a membership provider knows about a principal in a tenant: the principal itself, the principals (user and
 * groups) it stands for and the subtenants it belongs to.
 */
public class MembershipContext {

    private String tenant;
    private PrincipalId currentUserPrincipal;
    private Collection<PrincipalId> principals = Collections.emptyList();
    private Collection<Subtenant> subtenants = Collections.emptyList();

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public PrincipalId getCurrentUserPrincipal() {
        return currentUserPrincipal;
    }

    public void setCurrentUserPrincipal(PrincipalId currentUserPrincipal) {
        this.currentUserPrincipal = currentUserPrincipal;
    }

    /**
     * @return the user and all groups it belongs to
     */
    public Collection<PrincipalId> getPrincipals() {
        return principals;
    }

    public void setPrincipals(Collection<PrincipalId> principals) {
        this.principals = principals;
    }

    public Collection<Subtenant> getSubtenants() {
        return subtenants;
    }

    public void setSubtenants(Collection<Subtenant> subtenants) {
        this.subtenants = subtenants;
    }
}
