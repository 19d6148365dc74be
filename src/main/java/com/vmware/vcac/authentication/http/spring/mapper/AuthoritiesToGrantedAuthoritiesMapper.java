/*
 * Declares a conversion from a collection of authority name strings into Spring Security
 * GrantedAuthority objects.
 */
package com.vmware.vcac.authentication.http.spring.mapper;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

public interface AuthoritiesToGrantedAuthoritiesMapper {
    Collection<? extends GrantedAuthority> getGrantedAuthorities(Collection<String> authorities);
}
