package com.vmware.vcac.authentication.http.spring.token;

import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.http.spring.AbstractTokenAuthenticationToken;

import java.util.Collection;

import org.springframework.security.core.GrantedAuthority;

/**
 * A Spring {@link org.springframework.security.core.Authentication} with an authentication token that is a string
 * which identifies an SSO Suite token.
 */
public class InternalTokenAuthorizedToken extends AbstractTokenAuthenticationToken<String> {
    private static final long serialVersionUID = 1L;
    private long expirationTime;

    /**
     * Creates a new instance.
     *
     * @param token internal container token
     * @param requestSecurityContext authorization context of the token
     * @param expirationTime token expiration time, -1 if the token never expires
     * @param authorities user authorities
     */
    public InternalTokenAuthorizedToken(String token, RequestSecurityContext requestSecurityContext,
            long expirationTime, Collection<? extends GrantedAuthority> authorities) {
        super(token, requestSecurityContext, authorities);
        this.expirationTime = expirationTime;
    }

    @Override
    public boolean isActive() {
        if (expirationTime == -1) {
            return true;
        } else {
            return System.currentTimeMillis() <= expirationTime;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Internal").append(": ");
        sb.append("Principal: ").append(getPrincipal());
        return sb.toString();
    }
}
