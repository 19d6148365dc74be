/*
 * Supplies a fixed system default tenant, built once in the constructor from the given name and
 * returned as the same instance by every getSystemTenant call.
 */
package com.vmware.vcac.authentication.http.tenancy;

import com.vmware.vcac.authentication.context.Tenant;

public class BasicSystemDefaultTenantProvider implements SystemDefaultTenantProvider {
    private Tenant systemTenant;

    public BasicSystemDefaultTenantProvider(String defaultTenantName) {
        systemTenant = new Tenant(defaultTenantName);
    }

    @Override
    public Tenant getSystemTenant() {
        return systemTenant;
    }
}
