package com.vmware.vcac.authentication.context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The authorities (roles, permissions) of a principal: those that hold everywhere and those that hold only in a scope
 * (e.g. a subtenant).
 */
public class AuthoritiesContext implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final AuthoritiesContext EMPTY_CONTEXT = new AuthoritiesContext(
            Collections.<String>emptyList(), Collections.<String, Collection<String>>emptyMap());

    private final Collection<String> authorities;
    private final Map<String, Collection<String>> scopedAuthorities;

    /**
     * @param authorities       the top level authorities
     * @param scopedAuthorities the authorities per scope
     */
    public AuthoritiesContext(Collection<String> authorities, Map<String, Collection<String>> scopedAuthorities) {
        this.authorities = Collections.unmodifiableList(new ArrayList<>(authorities));
        Map<String, Collection<String>> scoped = new LinkedHashMap<>();
        for (Map.Entry<String, Collection<String>> entry : scopedAuthorities.entrySet()) {
            scoped.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
        }
        this.scopedAuthorities = Collections.unmodifiableMap(scoped);
    }

    public Collection<String> getAuthorities() {
        return authorities;
    }

    public Collection<String> getScopes() {
        return scopedAuthorities.keySet();
    }

    /**
     * @return the authorities in the given scope, empty if the scope is unknown
     */
    public Collection<String> getAuthoritiesInScope(String scope) {
        Collection<String> inScope = scopedAuthorities.get(scope);
        return inScope != null ? inScope : Collections.<String>emptyList();
    }
}
