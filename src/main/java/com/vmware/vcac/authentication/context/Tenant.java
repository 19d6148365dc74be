/*
 * Names a tenant. Equality and hashing use only the name, null-safely; a null name hashes to 0,
 * and toString returns the bare name.
 */
package com.vmware.vcac.authentication.context;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identity of a tenant.
 */
public class Tenant implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public Tenant(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Tenant && Objects.equals(name, ((Tenant) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
