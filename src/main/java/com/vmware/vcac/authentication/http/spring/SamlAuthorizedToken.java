/*
 * An authentication built from a SAML token that has already been authorized. It carries the
 * request security context and granted authorities, and it stays authenticated only while the
 * token is still valid.
 */
package com.vmware.vcac.authentication.http.spring;

import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.saml.support.SsoUtils;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SubjectNameId;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

public class SamlAuthorizedToken extends AbstractTokenAuthenticationToken<SamlToken>
    implements SamlAuthentication {
    private static final long serialVersionUID = 1L;

    public SamlAuthorizedToken(SamlToken samlToken,
            RequestSecurityContext requestSecurityContext,
            Collection<? extends GrantedAuthority> authorities) {
        super(samlToken, requestSecurityContext, authorities);
    }

    @Override
    public SubjectNameId getSubjectNameId() {
        // Combines the principal's name with the name-id format taken from the token, so the value
        // comes from the principal rather than the token's own name-id value.
        return new SubjectNameId(
                getPrincipal().getName(), getToken().getSubjectNameId().getFormat());
    }
    
    @Override
    public final boolean isAuthenticated() {
        // Both conditions are needed: the parent flag and a check of the token's validity through
        // SsoUtils, made on every call, so the object stops counting as authenticated once the
        // token is no longer valid.
        return super.isAuthenticated() && isActive();
    }

    @Override
    public boolean isActive() {
        return SsoUtils.isValid(getToken());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Prints only the principal, for example "Saml: Principal: " followed by it, and leaves
        // the token out.
        sb.append("Saml")
                .append(": ");
        sb.append("Principal: ").append(getPrincipal());
        return sb.toString();
    }
}
