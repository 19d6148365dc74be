/*
 * An unauthenticated authentication request that wraps a SAML token and a tenant name, ready to be
 * passed to an authentication provider. The token's subject is the principal and the token itself
 * is the credentials.
 */
package com.vmware.vcac.authentication.http.spring;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SubjectNameId;

import org.springframework.security.web.authentication.preauth.PreAuthenticatedAuthenticationToken;
import org.springframework.util.Assert;

public class SamlRequestAuthenticationToken extends
        PreAuthenticatedAuthenticationToken implements SamlAuthentication {
    private static final long serialVersionUID = 1L;
    private final SamlToken samlToken;
    private final String tenant;
    
    /**
     * Creates a new instance with the given principal and credentials.
     * 
     * @param samlToken the SamlToken
     * @param tenant the tenant name
     */
    public SamlRequestAuthenticationToken(SamlToken samlToken, String tenant) {
        // The two-argument parent constructor leaves the token unauthenticated.
        super(samlToken.getSubject(), samlToken);   
        Assert.notNull(samlToken);
        Assert.notNull(tenant);
        this.samlToken = samlToken;
        this.tenant = tenant;
    }

    @Override
    public void setAuthenticated(boolean authenticated) {
        // Only clearing the flag is allowed; marking this request as authenticated throws, so code
        // must build an authorized token instead.
        if (authenticated) {
            throw new UnsupportedOperationException();
        }
        super.setAuthenticated(authenticated);
    }

    @Override
    public SubjectNameId getSubjectNameId() {
        return samlToken.getSubjectNameId();
    }

    @Override
    public String getTenant() {
        return tenant;
    }

    @Override
    public SamlToken getToken() {
        return samlToken;
    }

    @Override
    public String getSubject() {
        // Returns the name-id value, not the token's subject object that was passed to the parent
        // as the principal.
        return samlToken.getSubjectNameId().getValue();
    }
}
