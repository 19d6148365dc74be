package com.vmware.vcac.platform.rest.data.tenant;

import java.util.Collection;

/**
 * A subtenant (business group) of a tenant with the roles a principal holds in it.
 */
public class Subtenant {

    private final String id;
    private final String name;
    private final Collection<SubtenantRole> subtenantRoles;

    public Subtenant(String id, String name, Collection<SubtenantRole> subtenantRoles) {
        this.id = id;
        this.name = name;
        this.subtenantRoles = subtenantRoles;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Collection<SubtenantRole> getSubtenantRoles() {
        return subtenantRoles;
    }
}
