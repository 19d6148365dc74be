package com.vmware.vcac.authentication.http.spring;

import com.vmware.vcac.authentication.http.SamlAuthenticationException;
import com.vmware.vcac.authentication.http.SamlTokenExtractor;
import com.vmware.vcac.platform.security.support.WebssoUrlConstants;
import com.vmware.vim.sso.client.SamlToken;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.Assert;

public class SamlTokenAuthenticationFilter extends BaseTokenAuthenticationFilter {

    private SamlTokenExtractor tokenExtractor;
    
    @Override
    protected Authentication attemptAuthentication(
            HttpServletRequest request, HttpServletResponse response)
            throws AuthenticationException, IOException, ServletException {
        try {
            Authentication authResult = null;
            String tenant = WebssoUrlConstants.getCurrentTenant();
            SamlToken samlToken = tokenExtractor.extractSamlToken(request, tenant);
            if (null != samlToken) {
                SamlRequestAuthenticationToken authRequest =
                        new SamlRequestAuthenticationToken(samlToken, tenant);
                if (authenticationIsRequired(authRequest.getName(), authRequest)) {
                    authResult = this.authenticationManager
                            .authenticate(authRequest);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Authentication success: " + authResult);
                    }
                }
            }
            return authResult;
        } catch (SamlAuthenticationException e) {
            throw new BadCredentialsException(
                    "Unable to authenticate with SamlToken", e);
        }
    }

    /**
     * Return true if the authentication is required, i.e. if the existing authentication
     * provided by {@link SecurityContextHolder} is:
     * <ul>
     * <li>null</li>
     * <li>not authenticated</li>
     * <li>instance of {@link SamlRequestAuthenticationToken} and the username is
     * different</li>
     * <li>instance of {@link AnonymousAuthenticationToken}</li>
     * </ul>
     * 
     * @param username the username of the created {@link SamlRequestAuthenticationToken}
     * @param authRequest the created {@link SamlRequestAuthenticationToken}
     * 
     * @return true if the authentication is required or the existing token should be
     *         overridden, false otherwise
     */
    private boolean authenticationIsRequired(String username, SamlRequestAuthenticationToken authRequest) {
        Authentication existingAuth = SecurityContextHolder.getContext().getAuthentication();
        if (existingAuth == null || !existingAuth.isAuthenticated()) {
            return true;
        }
        
        if (existingAuth instanceof SamlRequestAuthenticationToken &&
                !existingAuth.getName().equals(username)) {
            return true;
        }
        
        // Respect an anonymous authentication
        if (existingAuth instanceof AnonymousAuthenticationToken) {
            return true;
        }

        return false;
    }

    @Override
    protected void initFilterBean() throws ServletException {
        Assert.notNull(tokenExtractor, "SamlTokenExtractor must not be null");
    }
    
    public void setSamlTokenExtractor(SamlTokenExtractor tokenExtractor) {
        this.tokenExtractor = tokenExtractor;
    }
}
