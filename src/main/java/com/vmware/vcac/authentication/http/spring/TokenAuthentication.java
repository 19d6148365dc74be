/*
 * Authentication that carries a token of type T, its tenant and subject.
 */
package com.vmware.vcac.authentication.http.spring;

import org.springframework.security.core.Authentication;

public interface TokenAuthentication<T> extends Authentication {
    String getTenant();
    T getToken();
    String getSubject();
}
