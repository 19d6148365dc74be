/*
 * Holds the endpoint paths, default ports and tenant defaults used to reach the SSO server, and
 * builds URLs for its STS, admin and IdP services and for Horizon.
 * ConfigurationData.parseHostString splits host strings of the form host or host:port. A missing
 * port falls back to 7444 for the STS, admin and IdP builders and to 443 for Horizon. Horizon URLs
 * depend on the horizon.tenant.url.mode system property, which places the tenant in the path, in a
 * query parameter or in the first label of the host. The current tenant comes from the thread's
 * tenancy context.
 */
package com.vmware.vcac.platform.security.support;

import com.vmware.vcac.authentication.context.Tenant;
import com.vmware.vcac.authentication.http.tenancy.TenancyContext;
import com.vmware.vcac.authentication.http.tenancy.TenancyContextHolder;
import com.vmware.vcac.platform.service.config.ConfigurationData;
import com.vmware.vcac.platform.util.StringUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.regex.Matcher;

import org.springframework.web.util.UriComponentsBuilder;

/**
 * Being abstract with only a private constructor, the class can be neither instantiated nor
 * subclassed elsewhere; all members are static.
 */
public abstract class WebssoUrlConstants {

    // prevent instantiation
    private WebssoUrlConstants() {
    }

    public static final String URI_METADATA = "/saml/websso/metadata";

    public static final String URI_SSO = "/saml/websso/sso";

    public static final String URI_SLO = "/saml/websso/slo";

    public static final String URI_SAML2_METADATA = "/websso/SAML2/Metadata";

    public static final String URI_STS = "/sts/STSService";
    
    public static final String URI_SSO_ADMIN = "/sso-adminserver/sdk";
    
    public static final String URI_SSO_IDP = "/sso-adminserver/idp";
    
    public static final String CAFE_CLI_OWNER_ATTRIBUTE_NAME = "CAFE_CLI_OWNER";

    public static final int PORT_STS = 7444;

    /**
     * Default port for Horizon hosts given without an explicit port.
     */
    public static final int PORT_HORIZON = 443;

    /** Set to "domain" to enable tenants requiring domain name qualification */
    public static final String DEFAULT_TENANT_URL_MODE = "path";

    public static final String DEFAULT_TENANT = "vsphere.local";

    public static final String LOGOUT_URL_HORIZON = "SAAS/auth/logout";

    public static URL buildStsURL(String ssoHost, String tenant) {
        Matcher matcher = ConfigurationData.parseHostString(ssoHost);
        String host = matcher.group("host");
        String portAsStr = matcher.group("port");
        int port = portAsStr != null ? Integer.parseInt(portAsStr)
                : PORT_STS;

        return buildStsURL(host, port, tenant);
    }

    public static URL buildStsURL(String host, int port, String tenant) {
        try {
            // A null or empty tenant yields the bare STS path with no trailing slash.
            if (StringUtil.isNullOrEmpty(tenant)) {
                return new URL("https", host, port, URI_STS);
            } else {
                return new URL("https", host, port, URI_STS + "/" + tenant);
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Appends the token endpoint to the Horizon base URL. In path mode the tenant appears as
     * SAAS/t/acme/auth/oauthtoken; in param or domain mode the path is SAAS/auth/oauthtoken and
     * the query or the host carries the tenant.
     */
    public static URL buildHorizonStsURL(String host, String tenant) {
        try {
            return horizonSsoURLBuilder(host, tenant)
                    .pathSegment(getHorizonTokenEndpoint(tenant)).build().toUri()
                    .toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * No tenant is passed, so neither a tenant parameter nor a host rewrite is applied.
     */
    public static URL buildHorizonSsoStatusURL(String host) {
        try {
            return horizonSsoURLBuilder(host, null)
                    .pathSegment("SAAS/API/1.0/REST/system/health").build()
                    .toUri().toURL();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Uses the same host parsing and 7444 default as buildStsURL, but under the admin SDK path,
     * with the tenant appended only when it is non-empty.
     */
    public static URL buildAdminSsoURL(String ssoHost, String tenant) {
        try {
            Matcher matcher = ConfigurationData.parseHostString(ssoHost);
            String host = matcher.group("host");
            String portAsStr = matcher.group("port");
            int port = portAsStr != null ? Integer.parseInt(portAsStr)
                    : PORT_STS;
            
            if (StringUtil.isNullOrEmpty(tenant)) {
                return new URL("https", host, port, URI_SSO_ADMIN);
            } else {
                return new URL("https", host, port, URI_SSO_ADMIN + "/" + tenant);
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    /**
     * The IdP path never carries a tenant.
     */
    public static URL buildIdpSsoURL(String ssoHost) {
        try {
            Matcher matcher = ConfigurationData.parseHostString(ssoHost);
            String host = matcher.group("host");
            String portAsStr = matcher.group("port");
            int port = portAsStr != null ? Integer.parseInt(portAsStr)
                    : PORT_STS;
            
            return new URL("https", host, port, URI_SSO_IDP);

        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    /**
     * If the SSO Host was configured as "host:port" then use the specified
     * port. If no port is specified then default to {@link WebssoUrlConstants#PORT_HORIZON}
     * 
     * @param ssoHost hostname, or hostname:port
     * @param tenant tenant name, may be null or empty
     * @return builder for the Horizon base URL
     */
    public static UriComponentsBuilder horizonSsoURLBuilder(String ssoHost, String tenant) {
        Matcher matcher = ConfigurationData.parseHostString(ssoHost);
        String host = matcher.group("host");
        String portAsStr = matcher.group("port");
        int port = portAsStr != null ? Integer.parseInt(portAsStr)
                                     : PORT_HORIZON;

        return horizonSsoURLBuilder( host, port, tenant );
    }

    public static UriComponentsBuilder horizonSsoURLBuilder(String host, int port, String tenant) {
        //
        // The first type of tenanted URL path is:
        //
        // https://host:portstring/SAAS/t/tenantid
        //
        // The second type is param based and looks like:
        //
        // https://host:portstring/SAAS?tenant=tenant
        //
        // The third type is hostname based, the first label of the host
        // is replaced by the tenant:
        //
        // https://tenantid.domain/SAAS
        //
        String tenantUrlMode = getTenantUrlMode();
        // A mode such as "param:tenant" puts the tenant into a query parameter named by the text
        // after the prefix, for example ?tenant=acme. An empty tenant adds no parameter.
        boolean useTenantInParam = tenantUrlMode.startsWith("param:");
        if ( useTenantInParam ) {
            UriComponentsBuilder urlBuilder = UriComponentsBuilder.newInstance()
                    .scheme("https")
                    .host(host)
                    .port(port);
            if ( !StringUtil.isNullOrEmpty(tenant) ) { urlBuilder.queryParam( tenantUrlMode.substring("param:".length() ), tenant ); }
            return urlBuilder;
        } else {
            // Path mode builds only the base; endpoint helpers such as getHorizonTokenEndpoint add
            // the tenant later, so the tenant argument is not used here.
            if ( getUseTenantInPath() ) {
                return UriComponentsBuilder.newInstance()
                        .scheme("https")
                        .host(host)
                        .port(port);
            } else {
                // Any other mode, including "domain", replaces everything before the first dot of
                // the host: host idm.example.com with tenant acme becomes acme.example.com.
                if (!StringUtil.isNullOrEmpty(tenant)) { host = tenant + host.substring(host.indexOf('.')); }

                return UriComponentsBuilder.newInstance()
                        .scheme("https")
                        .host(host)
                        .port(port);
            }
        }
    }

    /**
     * In the default "path" mode, tenant acme gives SAAS/t/acme/auth/oauthtoken; in other modes
     * the tenant is ignored.
     */
    public static String getHorizonTokenEndpoint( String tenant ) {
        final String TOKEN_URI               = "SAAS/auth/oauthtoken";
        final String TOKEN_URI_WITH_TENANT   = "SAAS/t/{0}/auth/oauthtoken";
        
        return getUseTenantInPath() ? MessageFormat.format(TOKEN_URI_WITH_TENANT, tenant) : TOKEN_URI;
    }

    /**
     * Uses the same mode rule as the token endpoint, for the OAuth2 authorization path.
     */
    public static String getHorizonAuthorizationEndpoint( String tenant ) {
        final String AUTHORIZATION_ENDPOINT = "SAAS/auth/oauth2/authorize";
        final String AUTHORIZATION_ENDPOINT_WITH_TENANT = "SAAS/t/{0}/auth/oauth2/authorize";
        
        return getUseTenantInPath() ? MessageFormat.format(AUTHORIZATION_ENDPOINT_WITH_TENANT, tenant) : AUTHORIZATION_ENDPOINT;
    }

    /**
     * Uses the same mode rule as the token endpoint, for the system login path.
     */
    public static String getHorizonLoginUrl( String tenant ) {
        final String HORIZON_LOGIN_URI = "SAAS/API/1.0/REST/auth/system/login";
        final String HORIZON_LOGIN_URI_WITH_TENANT = "SAAS/t/{0}/API/1.0/REST/auth/system/login";

        return getUseTenantInPath() ? MessageFormat.format(HORIZON_LOGIN_URI_WITH_TENANT, tenant) : HORIZON_LOGIN_URI;
    }
    
    /**
     * @param ssoHost hostname, or hostname:port
     * @param tenant tenant name, may be null or empty
     * @return the Horizon base URL
     */
    public static URL buildHorizonSsoURL(String ssoHost, String tenant) {
        // Like the other builders, turns a MalformedURLException into an unchecked
        // IllegalArgumentException.
        try
        {
            return horizonSsoURLBuilder( ssoHost, tenant ).build().toUri().toURL();
        }
        catch ( MalformedURLException e )
        {
            throw new IllegalArgumentException(e);
        }
    }

    @Deprecated
    public static Matcher parseHostString(String hostAddress) {
        return ConfigurationData.parseHostString(hostAddress);
    }

    /**
     * Starts from DEFAULT_TENANT and replaces it only when the thread has a tenancy context that
     * holds a tenant.
     */
    public static String getCurrentTenant() {
        String currentTenant = DEFAULT_TENANT;

        TenancyContext tenancyContext = TenancyContextHolder.currentContext();
        if (null != tenancyContext) {
            Tenant tenant = tenancyContext.getTenant();
            if (null != tenant) {
                currentTenant = tenant.getName();
            }
        }

        return currentTenant;
    }

    public static String getCurrentTenantPathFragment(String defaultTenant) {
        String currentTenant = getCurrentTenant();

        return getTenantPathFragment(currentTenant, defaultTenant); 
    }
    
    /**
     * Tenant acme with default vsphere.local gives /org/acme, and a tenant equal to the default
     * gives an empty string. A null defaultTenant is treated as empty, so any non-empty tenant
     * then gets a fragment.
     */
    public static String getTenantPathFragment( String tenant, String defaultTenant ) {
        if (null == defaultTenant) { defaultTenant = ""; }
        String tenantPath = "";
        if ( !defaultTenant.equals( tenant ) ) { tenantPath = "/org/" + tenant; };
        
        return tenantPath;
    }

    /**
     * The property is read on every call, so a change takes effect for the next URL built.
     */
    public static String getTenantUrlMode()
    {
        return System.getProperty( "horizon.tenant.url.mode", DEFAULT_TENANT_URL_MODE );
    }

    /**
     * The test uses startsWith, so any mode value beginning with "path" counts as path mode.
     */
    private static boolean getUseTenantInPath()
    {
        String tenantUrlMode = getTenantUrlMode();
        boolean useTenantInPath = tenantUrlMode.startsWith("path");
        
        return useTenantInPath;
    }
}
