/*
 * Checks that SsoHostResolver, used as a factory bean, replaces a configured "local" or blank host
 * with the canonical name of the local machine and keeps any port given. Every other value passes
 * through unchanged, and null is refused.
 */
package com.vmware.vcac.authentication.saml.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.context.support.GenericApplicationContext;

class SsoHostResolverTest {

    @Test
    void ssoHostBeanIsTheLocalHostWithTheGivenPort() throws Exception {
        try (GenericApplicationContext context = new GenericApplicationContext()) {
            // "local:1234" resolves to the canonical local host name followed by ":1234".
            context.registerBean("ssoHost", SsoHostResolver.class, "local:1234");
            context.refresh();
            assertEquals(InetAddress.getLocalHost().getCanonicalHostName() + ":1234",
                    context.getBean("ssoHost", String.class));
        }
    }

    @ParameterizedTest
    @CsvSource(value = {"local|true", "' '|true", "sso.example:7444|false", "locally|false"}, delimiter = '|')
    void onlyLocalOrBlankIsReplacedByTheLocalHost(String configured, boolean local) throws Exception {
        assertEquals(local ? InetAddress.getLocalHost().getCanonicalHostName() : configured,
                new SsoHostResolver(configured).getObject());
    }

    @Test
    void aHostIsRequired() {
        // The constructor itself throws, so a missing host is refused before the bean is ever
        // asked for its object.
        assertThrows(IllegalArgumentException.class, () -> new SsoHostResolver(null));
    }
}
