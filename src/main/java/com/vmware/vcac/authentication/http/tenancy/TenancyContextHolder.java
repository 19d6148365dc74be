package com.vmware.vcac.authentication.http.tenancy;

import com.vmware.vcac.authentication.context.Tenant;

/**
 * Holds the {@link TenancyContext} of the current thread (the request being served).
 */
public final class TenancyContextHolder {

    private static final ThreadLocal<TenancyContext> CONTEXT = new ThreadLocal<>();

    private TenancyContextHolder() {
    }

    /**
     * @return the context of the current thread, {@code null} if none is set
     */
    public static TenancyContext currentContext() {
        return CONTEXT.get();
    }

    public static void setContext(TenancyContext context) {
        CONTEXT.set(context);
    }

    public static void clearContext() {
        CONTEXT.remove();
    }

    /**
     * @return a new context without a tenant
     */
    public static TenancyContext createEmptyContext() {
        return new TenancyContextImpl();
    }

    private static final class TenancyContextImpl implements TenancyContext {

        private static final long serialVersionUID = 1L;

        private Tenant tenant;

        @Override
        public Tenant getTenant() {
            return tenant;
        }

        @Override
        public void setTenant(Tenant tenant) {
            this.tenant = tenant;
        }
    }
}
