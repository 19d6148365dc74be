/*
 * Checks that TenancyContextFilter takes the tenant named by the first strategy that gives a
 * usable name, or otherwise the system default "qe". While the chain runs, it exposes the tenant
 * through TenancyContextHolder, a request attribute, the MDC and
 * WebssoUrlConstants.getCurrentTenant, and it resets them once the chain returns, including when
 * the chain throws. seen records those four values from inside the chain, in that order.
 */
package com.vmware.vcac.authentication.http.tenancy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vcac.authentication.http.RequestConstants;
import com.vmware.vcac.platform.security.support.WebssoUrlConstants;

import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;
import org.slf4j.helpers.BasicMDCAdapter;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.util.ReflectionTestUtils;

class TenancyContextFilterTest {

    /**
     * Runs once before both tests, so MDC.get returns the values the filter puts rather than null.
     */
    @BeforeAll
    static void realMdc() {
        // slf4j-simple keeps no MDC; put slf4j's own map-backed adapter in its place
        ReflectionTestUtils.setField(MDC.class, "mdcAdapter", new BasicMDCAdapter());
    }

    private static TenancyContextFilter filter(TenantIdentificationStrategy... strategies) {
        // "qe" is the tenant the filter uses when no strategy names one.
        TenancyContextFilter filter = new TenancyContextFilter(new BasicSystemDefaultTenantProvider("qe"));
        filter.setTenantIdentificationStrategy(new CompositeTenantIdentificationStrategy(Arrays.asList(strategies)));
        return filter;
    }

    /** Tenant, request attribute, MDC and getCurrentTenant seen while the chain runs. */
    private static List<Object> seen(MockHttpServletRequest request) {
        return Arrays.asList(TenancyContextHolder.currentContext().getTenant().getName(),
                request.getAttribute(RequestConstants.TENANT_ATTRIBUTE), MDC.get(TenancyContextFilter.KEY_TENANT_NAME),
                WebssoUrlConstants.getCurrentTenant());
    }

    @Test
    void firstStrategyNamingATenantSetsTheContextForTheChain() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api");
        request.setAttribute(RequestConstants.TENANT_URL_ATTRIBUTE, "acme");
        Object[] inChain = new Object[1];
        // The first strategy returns a blank, which is skipped. The attribute strategy then yields
        // "acme" from TENANT_URL_ATTRIBUTE, so the third strategy's "second" is never used.
        filter(req -> " ", new RequestAttributeTenantIdentificationStrategy(), req -> "second").doFilter(request,
                new MockHttpServletResponse(),
                new MockFilterChain(new HttpServlet() {}, (req, res, chain) -> inChain[0] = seen(request)));

        assertEquals(Arrays.asList("acme", "acme", "acme", "acme"), inChain[0]);
        // Once the chain returns, the holder and MDC entry are cleared and getCurrentTenant falls
        // back to DEFAULT_TENANT.
        assertNull(TenancyContextHolder.currentContext());
        assertNull(MDC.get(TenancyContextFilter.KEY_TENANT_NAME));
        assertEquals(WebssoUrlConstants.DEFAULT_TENANT, WebssoUrlConstants.getCurrentTenant());
    }

    @Test
    void noTenantNamedGivesSystemTenantKeepsAnMdcValueAndClearsWhenTheChainThrows() {
        TenancyContextFilter filter = filter(new RequestAttributeTenantIdentificationStrategy());
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/api");
        // An MDC value already present before the filter is kept during the chain instead of being
        // replaced by "qe", yet it is still removed afterwards.
        MDC.put(TenancyContextFilter.KEY_TENANT_NAME, "from-authn");
        Object[] inChain = new Object[1];

        assertThrows(ServletException.class, () -> filter.doFilter(request, new MockHttpServletResponse(),
                new MockFilterChain(new HttpServlet() {}, (req, res, chain) -> {
                    inChain[0] = seen(request);
                    throw new ServletException("boom");
                })));

        // The tenant, attribute and getCurrentTenant show the default "qe", while the MDC keeps
        // "from-authn". All are reset even though the chain threw.
        assertEquals(Arrays.asList("qe", "qe", "from-authn", "qe"), inChain[0]);
        assertNull(TenancyContextHolder.currentContext());
        assertNull(MDC.get(TenancyContextFilter.KEY_TENANT_NAME));
        assertEquals(WebssoUrlConstants.DEFAULT_TENANT, WebssoUrlConstants.getCurrentTenant());
    }
}
