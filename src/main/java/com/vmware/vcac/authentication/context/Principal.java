/*
 * Immutable pair of strings; equals, hashCode and toString all use both, so equal pairs are
 * interchangeable as map keys.
 */
package com.vmware.vcac.authentication.context;

import java.io.Serializable;
import java.util.Objects;

/**
 * A user, group or solution of the security context: a name in a domain.
 */
public class Principal implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String domain;

    public Principal(String name, String domain) {
        this.name = name;
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public boolean equals(Object obj) {
        // Also rejects null, and accepts subclasses.
        if (!(obj instanceof Principal)) {
            return false;
        }
        Principal other = (Principal) obj;
        // Null parts are allowed: two null names compare equal.
        return Objects.equals(name, other.name) && Objects.equals(domain, other.domain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, domain);
    }

    @Override
    public String toString() {
        // For name "alice" and domain "corp" gives "alice@corp"; a null part prints as "null".
        return name + "@" + domain;
    }
}
