/*
 * Wraps each authority string in a SimpleGrantedAuthority and returns them as a set, one entry per
 * distinct name.
 */
package com.vmware.vcac.authentication.http.spring.mapper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class SimpleAuthoritiesToGrantedAuthoritiesMapper implements AuthoritiesToGrantedAuthoritiesMapper {

    @Override
    public Collection<? extends GrantedAuthority> getGrantedAuthorities(Collection<String> authorities) {
        // The set is presized to the input count. Duplicate names collapse to one entry because
        // SimpleGrantedAuthority equality compares the role string. A null collection throws
        // NullPointerException here.
        final Set<GrantedAuthority> result = new HashSet<GrantedAuthority>(authorities.size());
        for (final String authority : authorities) {
            result.add(new SimpleGrantedAuthority(authority));
        }
        return result;
    }
}
