package com.vmware.vcac.authentication.http.tenancy;

import com.vmware.vcac.authentication.context.Tenant;

/**
 * Provides the system default tenant
 *
 */
public interface SystemDefaultTenantProvider {
    /**
     * Obtain the system default tenant from this provider.
     *
     * @return the default tenant
     */
    Tenant getSystemTenant();
}
