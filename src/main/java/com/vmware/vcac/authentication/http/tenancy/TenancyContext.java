package com.vmware.vcac.authentication.http.tenancy;

import com.vmware.vcac.authentication.context.Tenant;

import java.io.Serializable;

public interface TenancyContext extends Serializable {

    /**
     * Provides information about the current tenant.
     *
     * @return identity information about the current tenant.
     */
    Tenant getTenant();

    /**
     * Stores information about the current tenant.
     * There may be only one tenant per context.
     *
     * @param tenant identity information about the current tenant.
     */
    void setTenant(Tenant tenant);
}
