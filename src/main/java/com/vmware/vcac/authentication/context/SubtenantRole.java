/*
 * A role in a subtenant, identified by id and name. Two roles are equal only when both fields
 * match, compared null-safely, so a Set of SubtenantRole drops duplicates.
 */
package com.vmware.vcac.authentication.context;

import java.io.Serializable;
import java.util.Objects;

/**
 * A role the current user holds in a subtenant.
 */
public class SubtenantRole implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String name;

    public SubtenantRole(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SubtenantRole)) {
            return false;
        }
        SubtenantRole other = (SubtenantRole) obj;
        // Both the id and the name must match, so the same id under another name counts as a
        // different role.
        return Objects.equals(id, other.id) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
