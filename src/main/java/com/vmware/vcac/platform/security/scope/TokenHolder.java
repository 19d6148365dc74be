package com.vmware.vcac.platform.security.scope;

import com.vmware.vcac.authentication.context.Tenant;

/**
 * Token holder used to store the generic token (SAML, JWT...) and it's tenant.
 */
public class TokenHolder {

    private final Tenant tenant;
    private final Object token;

    public TokenHolder(Tenant tenant, Object token) {
        this.tenant = tenant;
        this.token = token;
    }

    public Tenant getTenant() {
        return tenant;
    }

    @SuppressWarnings("unchecked")
    public <T> T getToken() {
        return (T) token;
    }
}
