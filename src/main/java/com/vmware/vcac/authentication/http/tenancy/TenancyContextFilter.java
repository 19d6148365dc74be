package com.vmware.vcac.authentication.http.tenancy;

import com.vmware.vcac.authentication.context.Tenant;
import com.vmware.vcac.authentication.http.RequestConstants;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;

/** Filter for establishing a tenant context.
 *
 * Tenant contexts can be user-specific or provided through special context authentication
 * mechanisms like a Basic Authorization header. This filter identifies the appropriate
 * tenant context and puts the information in a {@link TenancyContext}. Following requests
 * the {@link TenancyContext} will be readily available.
 */
public class TenancyContextFilter implements Filter {
    public static final String KEY_TENANT_NAME = "vcac.tenant.name";

    private TenantIdentificationStrategy tenantIdentificationStrategy;
    private final SystemDefaultTenantProvider defaultTenantProvider;

    public TenancyContextFilter(SystemDefaultTenantProvider defaultTenantProvider) {
        this.defaultTenantProvider = defaultTenantProvider;
    }

    @Override
    public void doFilter(ServletRequest request,
            ServletResponse response, FilterChain chain)
                throws IOException, ServletException {

        HttpServletRequest req = (HttpServletRequest) request;
        // This runs before the try block, so if identification throws, no context or MDC entry is
        // set and there is nothing to clear.
        TenancyContext contextBeforeChainExecution = determineTenancyContext(req);

        try {

            TenancyContextHolder.setContext(contextBeforeChainExecution);
            String tenantName = contextBeforeChainExecution.getTenant().getName();
            request.setAttribute(RequestConstants.TENANT_ATTRIBUTE, tenantName);

            //If any of the authn filters did not populate tenant name, we do it here
            if (MDC.get(KEY_TENANT_NAME) == null) {
                MDC.put(KEY_TENANT_NAME, tenantName);
            }

            doFilterWithTenancyContext(req, (HttpServletResponse)response, chain,
                    contextBeforeChainExecution);

        } finally { // even though exceptions can occur in parts of this block, there is nothing we can do about it...
            // Both the holder and the MDC are thread-bound, so clearing them stops the tenant from
            // leaking into the next request on a pooled thread.
            TenancyContextHolder.clearContext();
            MDC.remove(KEY_TENANT_NAME);
        }
    }


    /**
     * Proceeds with the filter-chain. This is introduced to allow control over some specific points
     * in the chain before the normal (unmodified) flow is proceeded with.
     *
     * An implementation is required to call chain.doFilter(...) with the same parameters passed to this method.
     *
     * @param request the request to be passed to the chain
     * @param response the response to be passed to the chain
     * @param chain the chain to be invoked
     * @param tenancyContext the tenancy context that is prone to be in the thread local before the chain is executed
     */
    protected void doFilterWithTenancyContext(HttpServletRequest request, HttpServletResponse response, FilterChain chain,
            TenancyContext tenancyContext) throws IOException, ServletException {
        chain.doFilter(request, response);
    }


    private TenancyContext determineTenancyContext(HttpServletRequest request) {
        TenancyContext tenancyContext = TenancyContextHolder.createEmptyContext();
        // The strategy must be set through the setter before the first request, or this throws
        // NullPointerException.
        String tenantName = this.tenantIdentificationStrategy.identifyTenant(request);

        // The system tenant is fetched on every request, even when the strategy finds a name. A
        // null name from the strategy selects it.
        Tenant tenant = this.defaultTenantProvider.getSystemTenant();  // fallback
        if (tenantName != null) {
            tenant = new Tenant(tenantName);                           // actual value only if non-null
        }

        tenancyContext.setTenant(tenant);
        return tenancyContext;
    }

    public void setTenantIdentificationStrategy(
            TenantIdentificationStrategy tenantIdentificationStrategy) {
        this.tenantIdentificationStrategy = tenantIdentificationStrategy;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {}

    @Override
    public void destroy() {}
}
