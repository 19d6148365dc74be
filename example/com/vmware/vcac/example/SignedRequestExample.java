/*
 * Signs three POSTs and runs each through ReceivingService in-process: one with a solution token,
 * one with a user token propagated with delegation, and one whose body differs from the body that
 * was signed. It prints each answer's status and text. The receiver gets its security-context
 * cache before refresh, and the receiver context and the SSO server are closed in finally even
 * when a request throws.
 */
package com.vmware.vcac.example;

import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.context.Tenant;
import com.vmware.vcac.authentication.http.context.SamlRequestSecurityContextProvider;
import com.vmware.vcac.authentication.sts.SamlTokenService;
import com.vmware.vcac.platform.rest.client.authentication.Authentication;
import com.vmware.vcac.platform.security.scope.SoftExpirableCache;
import com.vmware.vcac.test.SsoFixture;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpPost;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A service signs requests with its solution token and with a user's token (SamlTokenService); another
 * service's filter chain (ReceivingService) authenticates them and refuses a tampered one with 401.
 */
public final class SignedRequestExample {

    /**
     * Every request is signed over these bytes, whatever body is actually sent.
     */
    private static final byte[] BODY = "{\"name\":\"item\"}".getBytes(StandardCharsets.UTF_8);

    public static void main(String[] args) throws Exception {
        SsoFixture sso = SsoFixture.get(); // the stand-in SSO server, with a user and a registered solution user
        AnnotationConfigApplicationContext receiver = ReceivingService.context(sso.endpoint);
        // The four durations are given in milliseconds: 3,600,000, 1,800,000 and 300,000 after the
        // count of 100. The cache is registered before refresh so the provider's ObjectProvider
        // finds it.
        receiver.registerBean(SoftExpirableCache.class, () -> new SoftExpirableCache<RequestSecurityContext>(
                100, TimeUnit.HOURS.toMillis(1), TimeUnit.MINUTES.toMillis(30), TimeUnit.MINUTES.toMillis(5)));
        receiver.refresh();
        try {
            SamlTokenService tokens = new SamlTokenService(new SamlRequestSecurityContextProvider());
            tokens.setSolutionUserCertificateHandle(sso.solutionHandle);
            Authentication solution = tokens.localSolutionAuthentication(new Tenant(SsoFixture.TENANT), sso.endpoint);
            // The user token is first acquired with the user's password, then wrapped into an
            // authentication that propagates it with delegation.
            Authentication user = tokens.propagatingAuthenticationWithDelegationFor(tokens.acquireUserToken(
                    SsoFixture.TENANT, SsoFixture.USER, SsoFixture.USER_PASSWORD, sso.endpoint), null, sso.endpoint);

            System.out.println("solution: " + send(receiver, solution, BODY));
            System.out.println("user: " + send(receiver, user, BODY));
            // The solution signs BODY but a different body is sent, so the signature no longer
            // matches what the receiver gets.
            System.out.println("tampered: " + send(receiver, solution, "{\"name\":\"other\"}".getBytes(StandardCharsets.UTF_8)));
        } finally {
            receiver.close();
            sso.server.close();
        }
    }

    /** Signs a POST of {@link #BODY}, sends {@code sent} instead and returns the receiver's answer. */
    private static String send(ApplicationContext receiver, Authentication authentication, byte[] sent) throws Exception {
        // The URL only sets the URI that the filters see; no connection is opened, because handle
        // runs the chain in this process.
        HttpPost post = new HttpPost("https://localhost:8443/catalog-service/api/items");
        authentication.postProcessRequest(post, BODY);
        MockHttpServletResponse response = ReceivingService.handle(receiver, ReceivingService.request(post, sent));
        // An error message set by sendError takes precedence over the body, so a refused request
        // prints its status and reason.
        return response.getStatus() + " " + (response.getErrorMessage() != null ? response.getErrorMessage()
                : response.getContentAsString());
    }
}
