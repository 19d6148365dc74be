package com.vmware.vcac.platform.rest.data.tenant;

/**
 * A role a principal holds in a subtenant.
 */
public class SubtenantRole {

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
}
