package com.vmware.vcac.authentication.http;

/**
 * Holds a collection of constants, both attributes and names of attributes that are set on the
 * current request.
 *
 */
public abstract class RequestConstants {

    private RequestConstants() {
        // hide the constructor of the utility class.
    }

    public static final String SAML_TOKEN_ATTRIBUTE = "samlToken";
    public static final String TENANT_URL_ATTRIBUTE = "tenant.url";
    public static final String TENANT_ATTRIBUTE = "tenant." + RequestConstants.class.getSimpleName();
    public static final String SAVED_REDIRECT_URL_ATTRIBUTE = "savedRequest";
    public static final String SSO_SESSION_INDEX_ATTRIBUTE = "ssoSessionIndex";
}
