/*
 * Builds the Spring context of a service that authenticates incoming requests signed with SAML
 * tokens, and runs requests through that service in-process. context() registers the given
 * SsoEndpoint as a bean, so the @Bean methods can take it as a parameter. The caller may add
 * beans, such as a security-context cache, and must refresh the context before handle() looks up
 * the two filters. request() turns an Apache request into a servlet request. handle() passes it
 * through TenancyContextFilter, then SamlTokenAuthenticationFilter, then Resource, which reads
 * back what the filters put in SecurityContextHolder.
 */
package com.vmware.vcac.example;

import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.identity.websso.client.MetadataSettings;
import com.vmware.vcac.authentication.context.AuthoritiesContext;
import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.http.SamlTokenExtractor;
import com.vmware.vcac.authentication.http.context.CafeAuthoritiesProvider;
import com.vmware.vcac.authentication.http.context.SamlRequestSecurityContextProvider;
import com.vmware.vcac.authentication.http.idp.AbstractIdpMetadataSettingRetriever;
import com.vmware.vcac.authentication.http.idp.IdPMetadataSettingManager;
import com.vmware.vcac.authentication.http.spring.SamlAuthenticationEntryPoint;
import com.vmware.vcac.authentication.http.spring.SamlAuthenticationProvider;
import com.vmware.vcac.authentication.http.spring.SamlTokenAuthenticationFilter;
import com.vmware.vcac.authentication.http.tenancy.BasicSystemDefaultTenantProvider;
import com.vmware.vcac.authentication.http.tenancy.CompositeTenantIdentificationStrategy;
import com.vmware.vcac.authentication.http.tenancy.RequestAttributeTenantIdentificationStrategy;
import com.vmware.vcac.authentication.http.tenancy.SamlTenantIdentificationStrategy;
import com.vmware.vcac.authentication.http.tenancy.TenancyContextFilter;
import com.vmware.vcac.authentication.sts.SsoEndpoint;
import com.vmware.vcac.platform.rest.data.PrincipalId;
import com.vmware.vcac.platform.security.scope.SoftExpirableCache;
import com.vmware.vcac.platform.security.support.WebssoUrlConstants;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The receiving side of a platform service that accepts HoK-signed requests: the beans of its Spring
 * ApplicationContext and its filter chain (TenancyContextFilter, then SamlTokenAuthenticationFilter, then
 * the service's resource).
 */
@Configuration
public class ReceivingService {

    /** Members of this group get the {@code CATALOG_USER} authority. */
    private static final PrincipalId CATALOG_USERS = new PrincipalId("users", "vsphere.local");

    /**
     * The context of a service that trusts the SSO server {@code sso}. The caller adds its own beans, e.g. a
     * {@code SoftExpirableCache<RequestSecurityContext>} for the security contexts, and refreshes it.
     */
    public static AnnotationConfigApplicationContext context(SsoEndpoint sso) {
        // The context is returned unrefreshed, so the caller can still register beans such as the
        // SoftExpirableCache; a bean registered after refresh would not reach
        // samlAuthenticationProvider.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // The supplier hands back the same SsoEndpoint instance, and that is what the SsoEndpoint
        // parameter of samlTokenExtractor resolves to.
        context.registerBean(SsoEndpoint.class, () -> sso);
        context.register(ReceivingService.class);
        return context;
    }

    /** The signed {@code request} with the body {@code body}, as a servlet container hands it to the filters. */
    public static MockHttpServletRequest request(HttpUriRequest request, byte[] body) {
        // Every Authorization header is copied, in the order getHeaders returns them, so a request
        // that carries several keeps each one.
        List<String> authorization = new ArrayList<>();
        for (Header header : request.getHeaders("Authorization")) {
            authorization.add(header.getValue());
        }
        // The body is a separate argument rather than the request's entity, so a caller can hand
        // the filters a body other than the one that was signed.
        return request(request.getMethod(), request.getURI(), body, authorization);
    }

    /** A request as a servlet container hands it to the filters. */
    public static MockHttpServletRequest request(String method, URI uri, byte[] body, List<String> authorization) {
        // The raw path and raw query keep their percent-encoding, so the filters see the URI as it
        // was sent rather than a decoded form.
        MockHttpServletRequest request = new MockHttpServletRequest(method, uri.getRawPath());
        request.setScheme(uri.getScheme());
        request.setServerName(uri.getHost());
        request.setServerPort(uri.getPort());
        request.setQueryString(uri.getRawQuery());
        request.setContent(body);
        for (String value : authorization) {
            request.addHeader("Authorization", value);
        }
        return request;
    }

    /**
     * Runs {@code request} through the service's filter chain on a thread that starts without a security
     * context, and leaves the context the filters set.
     */
    public static MockHttpServletResponse handle(ApplicationContext context, MockHttpServletRequest request)
            throws IOException, ServletException {
        // Clearing first stops a context left on this thread by an earlier call from making this
        // request look authenticated; the context the filters set is left in place afterwards so
        // the caller can inspect it.
        SecurityContextHolder.clearContext();
        MockHttpServletResponse response = new MockHttpServletResponse();
        // MockFilterChain calls the filters in the order given and the servlet last, so the
        // tenancy filter always runs before token authentication.
        new MockFilterChain(new Resource(), context.getBean(TenancyContextFilter.class),
                context.getBean(SamlTokenAuthenticationFilter.class)).doFilter(request, response);
        return response;
    }

    /** The service's resource: answers with the caller's user, tenant and authorities. */
    static class Resource extends HttpServlet {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // A null context is answered as "anonymous". Otherwise the code also reads the
            // Authentication from SecurityContextHolder, so it expects one to be present whenever
            // a request security context exists.
            RequestSecurityContext caller = new SamlRequestSecurityContextProvider().currentSecurityContext();
            response.getWriter().print(caller == null ? "anonymous"
                    : "user " + caller.getCurrentUser() + ", tenant " + caller.getCurrentTenant()
                    + ", authorities " + SecurityContextHolder.getContext().getAuthentication().getAuthorities());
        }
    }

    /** Reads a tenant's IdP metadata (the STS signing certificate) from the SSO server. */
    static class SsoMetadataRetriever extends AbstractIdpMetadataSettingRetriever {
        /**
         * The SSO server whose host, port and SSL certificate are used to fetch each tenant's
         * metadata.
         */
        private final SsoEndpoint sso;

        SsoMetadataRetriever(SsoEndpoint sso) {
            this.sso = sso;
        }

        @Override
        public IDPConfiguration getIdPConfiguration(String tenant) {
            return doGetIdPConfiguration(tenant, URI.create("https://" + sso.host + ":" + sso.port), sso.sslCertificate);
        }
    }

    @Bean
    public SamlTokenExtractor samlTokenExtractor(SsoEndpoint sso) {
        // The extractor gets IdP metadata through a manager that starts from fresh
        // MetadataSettings and fetches per tenant through SsoMetadataRetriever.
        return new SamlTokenExtractor(new IdPMetadataSettingManager(new MetadataSettings(), new SsoMetadataRetriever(sso)));
    }

    @Bean
    public ThreadPoolTaskExecutor taskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        // With two core threads, this executor is the one samlAuthenticationProvider receives.
        executor.setCorePoolSize(2);
        return executor;
    }

    @Bean
    public CafeAuthoritiesProvider authoritiesProvider() {
        return (tenant, principals) -> new AuthoritiesContext(principals.contains(CATALOG_USERS)
                ? Collections.singletonList("CATALOG_USER") : Collections.<String>emptyList(),
                Collections.<String, Collection<String>>emptyMap());
    }

    @Bean
    public SamlAuthenticationProvider samlAuthenticationProvider(ThreadPoolTaskExecutor taskExecutor,
            ObjectProvider<SoftExpirableCache<RequestSecurityContext>> contextCache) {
        SamlAuthenticationProvider provider = new SamlAuthenticationProvider();
        provider.setTaskExecutor(taskExecutor);
        // getIfAvailable returns null when the caller registered no cache bean, so the context
        // still refreshes without one and the provider is given null.
        provider.setRequestSecurityContextCache(contextCache.getIfAvailable());
        return provider;
    }

    @Bean
    public ProviderManager authenticationManager(SamlAuthenticationProvider samlAuthenticationProvider) {
        // The SAML provider is the only provider this manager consults.
        return new ProviderManager(samlAuthenticationProvider);
    }

    @Bean
    public TenancyContextFilter tenancyContextFilter() {
        // The tenant provider is built around WebssoUrlConstants.DEFAULT_TENANT.
        TenancyContextFilter filter = new TenancyContextFilter(
                new BasicSystemDefaultTenantProvider(WebssoUrlConstants.DEFAULT_TENANT));
        // The composite holds the SAML strategy first and the request-attribute strategy second,
        // in list order.
        filter.setTenantIdentificationStrategy(new CompositeTenantIdentificationStrategy(Arrays.asList(
                new SamlTenantIdentificationStrategy(), new RequestAttributeTenantIdentificationStrategy())));
        return filter;
    }

    @Bean
    public SamlTokenAuthenticationFilter samlTokenAuthenticationFilter(SamlTokenExtractor samlTokenExtractor,
            ProviderManager authenticationManager) {
        // The filter gets the extractor that reads tokens and the manager that authenticates them.
        // The entry point is what it hands failed authentications to.
        SamlTokenAuthenticationFilter filter = new SamlTokenAuthenticationFilter();
        filter.setSamlTokenExtractor(samlTokenExtractor);
        filter.setAuthenticationManager(authenticationManager);
        filter.setAuthenticationEntryPoint(new SamlAuthenticationEntryPoint());
        return filter;
    }
}
