/*
 * Tests the static helpers of RequestUtils. They build the base URL from a request's scheme, host,
 * port and context path and from the tenant in TenancyContextHolder. They save a redirect URL on a
 * request and restore it only for an accepted host, and they encode and decode redirect URLs. They
 * also read every Authorization header and unwrap servlet request wrappers. The tenancy context
 * lives in a static holder, so clear() resets it after each test.
 */
package com.vmware.vcac.authentication.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.vcac.authentication.context.Tenant;
import com.vmware.vcac.authentication.http.tenancy.TenancyContext;
import com.vmware.vcac.authentication.http.tenancy.TenancyContextHolder;

import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.mock.web.MockHttpServletRequest;

class RequestUtilsTest {

    @AfterEach
    void clear() {
        TenancyContextHolder.clearContext();
    }

    /**
     * Each row is scheme, port, tenant and expected URL, and an empty tenant cell arrives as null.
     * The rows show that port 80 under http and 443 under https are left out, while 443 under http
     * is kept. Tenant acme, which differs from the vsphere.local passed to getBaseUrl, adds
     * /org/acme.
     */
    @ParameterizedTest
    @CsvSource({"http, 80, , http://app.example/ctx", "https, 443, , https://app.example/ctx",
            "http, 443, , http://app.example:443/ctx", "https, 443, acme, https://app.example/ctx/org/acme"})
    void baseUrlLeavesOutTheDefaultPortAndAddsANonDefaultTenant(String scheme, int port, String tenant,
            String expected) {
        // A tenancy context is set only for a non-null tenant; otherwise getBaseUrl sees none.
        if (tenant != null) {
            TenancyContext context = TenancyContextHolder.createEmptyContext();
            context.setTenant(new Tenant(tenant));
            TenancyContextHolder.setContext(context);
        }
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/ctx/api");
        request.setScheme(scheme);
        request.setServerName("app.example");
        request.setServerPort(port);
        request.setContextPath("/ctx");
        assertEquals(expected, RequestUtils.getBaseUrl(request, "vsphere.local"));
    }

    /**
     * A saved URL on the accepted host comes back unchanged, even when the host differs in case
     * and the URL has a fragment. A saved URL on another host keeps its path and query but is
     * rebuilt as https on the accepted host and port. A relative saved URL gives null, from the
     * empty cell.
     */
    @ParameterizedTest
    @CsvSource({"app.example, https://APP.example/ui/#/home?x=1, https://APP.example/ui/#/home?x=1",
            "app.example:9443, http://evil.example/ui?x=1, https://app.example:9443/ui?x=1",
            "app.example, /ui, "})
    void savedRedirectUrlIsRestoredOnlyOnTheAcceptedHost(String accepted, String saved, String expected) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        RequestUtils.saveRedirectUrl(saved, request);
        assertEquals(expected, RequestUtils.restoreRedirectUrl(accepted, request));
    }

    @Test
    void restoringNeedsAnAcceptedHost() {
        // A blank accepted host is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> RequestUtils.restoreRedirectUrl(" ", new MockHttpServletRequest()));
    }

    @Test
    void redirectUrlEncodingRoundTrips() {
        // The URL holds a non-ASCII character and a query, so the round trip also covers character
        // encoding.
        String url = "https://app.example/ui/catalog?q=é&x=1";
        assertEquals(url, RequestUtils.decodeRedirectUrl(RequestUtils.encodeRedirectUrl(url)));
        // Pins the exact encoded form of a short URL, so any change of encoding breaks this
        // assertion.
        assertEquals("aHR0cHM6Ly9h", RequestUtils.encodeRedirectUrl("https://a"));
    }

    @Test
    void requestHeadersAndOriginalRequest() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        // With no Authorization header the result is null, not an empty array.
        assertNull(RequestUtils.getAuthorizationHeaders(request));
        request.addHeader("Authorization", "SIGN part1");
        request.addHeader("Authorization", "SIGN part2");
        // Both values of the repeated header come back in the order they were added.
        assertArrayEquals(new String[] {"SIGN part1", "SIGN part2"}, RequestUtils.getAuthorizationHeaders(request));
        // Two nested wrappers are unwrapped down to the mock request itself, compared by identity.
        assertSame(request, RequestUtils.getOriginalRequest(
                new HttpServletRequestWrapper(new HttpServletRequestWrapper(request))));
    }
}
