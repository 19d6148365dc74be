package com.vmware.vcac.authentication.http.tenancy.oauth2;

import com.vmware.horizon.common.api.token.SuiteToken;
import com.vmware.horizon.common.api.token.SuiteTokenException;
import com.vmware.vcac.authentication.http.spring.oauth2.OAuthBearerTokenExtractor;
import com.vmware.vcac.authentication.http.spring.oauth2.OAuthToken;
import com.vmware.vcac.authentication.http.tenancy.TenantIdentificationStrategy;
import com.vmware.vcac.platform.util.StringUtil;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.provider.authentication.TokenExtractor;
import org.springframework.util.StringUtils;

/**
 * A strategy for extracting the tenant from an Oauth2 token or from the issuer in the oauth2 token. If no tenant
 * can be determined, method shall return null, meaning that the filter chain will handle the request with the default
 * system tenant.
 *
 */
public class OAuthTenantIdentificationStrategy implements TenantIdentificationStrategy {

    private TokenExtractor tokenExtractor = new OAuthBearerTokenExtractor();

    @Override
    public String identifyTenant(HttpServletRequest request) {
        try {
            Authentication authentication = tokenExtractor.extract(request);
            if (null == authentication) {
                return null;
            }

            String accessToken = (String) authentication.getPrincipal();

            OAuthToken oAuthToken = toOAuthToken(accessToken);

            String tenant = oAuthToken.getSuiteToken().getTenantId();
            if (!StringUtil.isBlank(tenant)) {
                return tenant.toLowerCase();
            }

            String issuer = oAuthToken.getSuiteToken().getIssuer();
            URI uri = URI.create(issuer);
            String host = uri.getHost();

            String[] parts = StringUtils.tokenizeToStringArray(host, ".");
            tenant = parts[0];
            if (parts[0].equalsIgnoreCase("www")) {
                tenant = parts[1];
            }

            return tenant.toLowerCase();
        } catch (Exception e) {
            // if anything happens here - e.g. no token is found or the token is wrongly formatted, no tenant will be found
            return null;
        }
    }

    public void setTokenExtractor(TokenExtractor tokenExtractor) {
        this.tokenExtractor = tokenExtractor;
    }

    private OAuthToken toOAuthToken(String accessToken) {

        SuiteToken suiteToken = null;
        try {
            suiteToken = SuiteToken.decodeSuiteToken(accessToken);
        } catch(SuiteTokenException e) {
            throw new BadCredentialsException("Unable to decode access token", e);
        }

        return new OAuthToken(suiteToken, accessToken);
    }
}
