package com.vmware.vcac.authentication.http.tenancy;

import com.vmware.vcac.authentication.http.RequestConstants;

import javax.servlet.http.HttpServletRequest;

/**
 * A strategy which delegates the job of identifying the tenant to the one who stuffed the
 * request with the tenant attribute.
 *
 */
public class RequestAttributeTenantIdentificationStrategy implements TenantIdentificationStrategy {

    /**
     * Relies on that the request instance will have a request attribute called tenant.url
     * set to the tenant value. It returns that value or a null value if it is not set.
     */
    @Override
    public String identifyTenant(HttpServletRequest request) {
        // A missing attribute passes through the cast as null, meaning no tenant was found; a
        // value that is not a String throws ClassCastException.
        return (String)request.getAttribute(RequestConstants.TENANT_URL_ATTRIBUTE);
    }
}
