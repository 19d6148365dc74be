package com.vmware.vcac.authentication.http.tenancy;

import javax.servlet.http.HttpServletRequest;

/**
 * Allows to encapsulate different strategies for creating the information of Tenancy. A commonly
 * used strategy is extracting the tenant from url
 */
public interface TenantIdentificationStrategy {
    /**
     * Creates the tenant info.
     *
     * @param request the current client http request that provides the tenant info.
     * @return Can be a valid string if this strategy could provide a tenant id, null if not.
     */
    String identifyTenant(HttpServletRequest request);
}
