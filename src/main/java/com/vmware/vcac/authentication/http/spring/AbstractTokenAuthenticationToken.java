/*
 * Spring Security Authentication that holds an opaque token together with the
 * RequestSecurityContext of the user it belongs to. The principal, subject and tenant are not
 * stored; they are read from that context on every call, and the token also serves as the
 * credentials. The constructor marks an instance as authenticated, and after that it can only be
 * downgraded. equals and hashCode cover the same fields, so equal tokens always have the same
 * hash.
 */
package com.vmware.vcac.authentication.http.spring;

import com.vmware.vcac.authentication.context.Principal;
import com.vmware.vcac.authentication.context.RequestSecurityContext;
import com.vmware.vcac.authentication.context.RequestSecurityContextWrapper;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * Base class for any Authentication token holding an opaque token
 *
 * @param <T> Token type
 */
public abstract class AbstractTokenAuthenticationToken<T> extends AbstractAuthenticationToken implements
        RequestSecurityContextWrapper, TokenAuthentication<T> {

  private static final long serialVersionUID = 1L;

  private final T token;
  private final RequestSecurityContext requestSecurityContext;

  /**
   *
   * @param token
   *          Opaque token
   * @param requestSecurityContext
   *          Security context representing authenticated user
   */
  public AbstractTokenAuthenticationToken(T token,
          RequestSecurityContext requestSecurityContext,
          Collection<? extends GrantedAuthority> authorities) {
    super(authorities);
    this.requestSecurityContext = requestSecurityContext;
    this.token = token;
    // Calls the superclass directly because the overriding setAuthenticated below rejects true.
    super.setAuthenticated(true);
  }

  @Override
  public Object getCredentials() {
    return token;
  }

  @Override
  public Principal getPrincipal() {
    return requestSecurityContext.getCurrentUser();
  }

  @Override
  public String getSubject() {
    return requestSecurityContext.getCurrentUser().getName();
  }

  public RequestSecurityContext getRequestSecurityContext() {
    return requestSecurityContext;
  }

  @Override
  public T getToken() {
    return token;
  }

  @Override
  public String getTenant() {
    return requestSecurityContext.getCurrentTenant().getName();
  }

  /**
   * Only the change to unauthenticated is allowed. Passing true throws
   * UnsupportedOperationException, so only the constructor can set the authenticated state.
   */
  @Override
  public void setAuthenticated(boolean authenticated){
    if (authenticated){
      throw new UnsupportedOperationException("Authenticated state can not be changed.");
    } else {
      super.setAuthenticated(authenticated);
    }
  }

  /**
   * Subclasses decide this from their own token type.
   */
  public abstract boolean isActive();

  @Override
  public boolean equals(Object obj) {
    // The check is instanceof on this base class, not on the exact class, so an instance of one
    // subclass can equal an instance of another.
    if (!(obj instanceof AbstractTokenAuthenticationToken<?>)) {
      return false;
    }

    AbstractTokenAuthenticationToken<?> test = (AbstractTokenAuthenticationToken<?>) obj;
    // compare authorities
    if (!getAuthorities().equals(test.getAuthorities())) {
      return false;
    }

    // compare credentials
    if (this.getCredentials() == null && test.getCredentials() != null) {
      return false;
    }
    if (this.getCredentials() != null
            && !this.getCredentials().equals(test.getCredentials())) {
      return false;
    }

    // compare principals
    if (this.getPrincipal() == null && test.getPrincipal() != null) {
      return false;
    }
    // compare Principal in detail - see PreAuthenticatedAuthenticationToken.equals
    if (this.getPrincipal() != null
            && !this.getPrincipal().equals(test.getPrincipal())) {
      return false;
    }

    // compare details, as hashCode does
    if (this.getDetails() == null ? test.getDetails() != null
            : !this.getDetails().equals(test.getDetails())) {
      return false;
    }

    return this.isAuthenticated() == test.isAuthenticated();
  }

  @Override
  public int hashCode() {
    // Combines the fields that equals compares using XOR, so the result does not depend on the
    // order of the authorities. Two identical authorities cancel each other out, because a ^ a is
    // 0.
    int code = 31;

    // compute authorities hash
    for (GrantedAuthority authority : this.getAuthorities()) {
      code ^= authority.hashCode();
    }

    // compute Principal hash
    if (this.getPrincipal() != null) {
      code ^= this.getPrincipal().hashCode();
    }

    // compute Credentials hash
    if (this.getCredentials() != null) {
      code ^= this.getCredentials().hashCode();
    }

    // compute Details hash
    if (this.getDetails() != null) {
      code ^= this.getDetails().hashCode();
    }

    if (this.isAuthenticated()) {
      // Flips the hash by a fixed constant so that an authenticated token and an otherwise
      // identical unauthenticated one hash differently.
      code ^= -37;
    }

    return code;
  }
}
