package com.vmware.vcac.authentication.context;

/**
 * An object (e.g. an authentication) that carries a request security context.
 */
public interface RequestSecurityContextWrapper {

    RequestSecurityContext getRequestSecurityContext();
}
