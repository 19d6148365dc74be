/*
 * Checks that RequestMatcherFactoryBean turns a map of path patterns to HTTP methods into a
 * RequestMatcher bean, and that an empty map is refused. The bean accepts a request when some
 * pattern matches its path and that pattern's method is null or equals the request's method.
 */
package com.vmware.vcac.authentication.http.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.web.util.matcher.RequestMatcher;

class RequestMatcherFactoryBeanTest {

    @ParameterizedTest
    @CsvSource({"POST, /api/orders, true", "GET, /api/orders, false", "DELETE, /public/logo, true",
            "POST, /other, false"})
    void matcherBeanMatchesWhenAnyPatternAndItsMethodMatch(String method, String path, boolean matches) {
        Map<String, String> patterns = new LinkedHashMap<>();
        patterns.put("/api/**", "POST");
        patterns.put("/public/*", null);
        try (GenericApplicationContext context = new GenericApplicationContext()) {
            context.registerBean("matcher", RequestMatcherFactoryBean.class, patterns);
            context.refresh();
            MockHttpServletRequest request = new MockHttpServletRequest(method, path);
            // The path is copied into the servlet path because Spring Security's path matchers
            // read the servlet path rather than the request URI alone.
            request.setServletPath(path);
            assertEquals(matches, context.getBean("matcher", RequestMatcher.class).matches(request));
        }
    }

    @Test
    void noPatternIsRefused() {
        // The constructor runs when the method reference is built, outside assertThrows, so the
        // empty map is accepted there and only getObject throws.
        assertThrows(IllegalArgumentException.class,
                new RequestMatcherFactoryBean(Collections.<String, String>emptyMap())::getObject);
    }
}
