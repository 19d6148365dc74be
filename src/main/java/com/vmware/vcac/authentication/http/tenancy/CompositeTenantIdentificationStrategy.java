package com.vmware.vcac.authentication.http.tenancy;

import com.vmware.vcac.platform.util.StringUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A composite strategy which asks an ordered list of sub-strategies for the tenant identity value.
 *
 * The first sub-strategy in the list to identify a valid tenant is used and returned by the strategy.
 *
 */
public class CompositeTenantIdentificationStrategy implements TenantIdentificationStrategy {

    private final List<TenantIdentificationStrategy> tenantIdentificationStrategies;

    public CompositeTenantIdentificationStrategy(List<TenantIdentificationStrategy> tenantIdentificationStrategies) {
        this.tenantIdentificationStrategies = tenantIdentificationStrategies;
    }

    /**
     * {@inheritDoc} identify the tenant with the first strategy that returns an actual value,
     * starting from the first strategy in the list.
     */
    @Override
    public String identifyTenant(HttpServletRequest request) {
        String tenant;

        for (TenantIdentificationStrategy strategy : tenantIdentificationStrategies) {
            tenant = strategy.identifyTenant(request);
            if (!StringUtil.isBlank(tenant)) {
                return tenant;
            }
        }

        return null;
    }
}
