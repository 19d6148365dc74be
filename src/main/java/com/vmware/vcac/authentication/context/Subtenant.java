/*
 * Holds a subtenant's id, name and the user's roles in it, as given. The role set is stored
 * without copying, so later changes by the caller show through, and without equals the default
 * identity comparison applies.
 */
package com.vmware.vcac.authentication.context;

import java.io.Serializable;
import java.util.Set;

/**
 * A subtenant the current user belongs to, with the user's roles in it.
 */
public class Subtenant implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;
    private final Set<SubtenantRole> roles;

    public Subtenant(String id, String name, Set<SubtenantRole> roles) {
        this.id = id;
        this.name = name;
        this.roles = roles;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Set<SubtenantRole> getRoles() {
        return roles;
    }
}
