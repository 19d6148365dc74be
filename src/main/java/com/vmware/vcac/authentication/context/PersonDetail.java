package com.vmware.vcac.authentication.context;

import java.io.Serializable;

/**
 * Personal details of the authenticated user, as an authentication that has them
 * ({@link com.vmware.vcac.authentication.http.context.HasPersonDetails}) supplies them.
 */
public class PersonDetail implements Serializable {

    private static final long serialVersionUID = 1L;
}
