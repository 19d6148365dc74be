/*
 * Holds a principal identifier as a name and a domain, printed as name@domain, with equals and
 * hashCode both built on the two parts so it can serve as a map key or set member.
 */
package com.vmware.vcac.platform.rest.data;

import java.util.Locale;
import java.util.Objects;

/**
 * Identifier of a principal (user, group or solution): a name in a domain.
 */
public class PrincipalId {

    private final String name;
    private final String domain;

    public PrincipalId(String name, String domain) {
        this.name = name;
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * @return {@code name@domain}
     */
    public String asString() {
        return name + "@" + domain;
    }

    /**
     * @return {@code name@domain} in lower case
     */
    public String asLowerCasedString() {
        return asString().toLowerCase(Locale.ROOT);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PrincipalId)) {
            return false;
        }
        PrincipalId other = (PrincipalId) obj;
        // Objects.equals tolerates null parts, so two ids with equal names and null domains are
        // equal.
        return Objects.equals(name, other.name) && Objects.equals(domain, other.domain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, domain);
    }

    @Override
    public String toString() {
        return asString();
    }
}
