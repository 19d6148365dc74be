/*
 * Immutable result of a membership lookup, pairing a MembershipContext with an AuthoritiesContext
 * and optionally a SAML token string plus solution and suite flags. The shorter constructors
 * default the token to null and both flags to false.
 */
package com.vmware.vcac.authentication.http.context;

import com.vmware.vcac.authentication.context.AuthoritiesContext;
import com.vmware.vcac.platform.rest.data.tenant.MembershipContext;

public class PrincipalSecurityContext {
  
  private final MembershipContext membershipContext;
  
  private final AuthoritiesContext authoritiesContext;
  
  private final String samlToken;
  
  private final boolean solution;
  
  private final boolean suite;

  public PrincipalSecurityContext(MembershipContext membershipContext, AuthoritiesContext authoritiesContext) {
    this(membershipContext, authoritiesContext, null);
  }
  
  public PrincipalSecurityContext(MembershipContext membershipContext, AuthoritiesContext authoritiesContext,
                                  String samlToken) {
    this(membershipContext, authoritiesContext, samlToken, false, false);
  }
  
  /**
   * Nothing is validated; the base creator checks the membership context for null before reading
   * it.
   */
  public PrincipalSecurityContext(MembershipContext membershipContext, AuthoritiesContext authoritiesContext,
                                  String samlToken, boolean solution, boolean suite) {
    this.membershipContext = membershipContext;
    this.authoritiesContext = authoritiesContext;
    this.samlToken = samlToken;
    this.solution = solution;
    this.suite = suite;
  }

  public MembershipContext getMembershipContext() {
    return membershipContext;
  }

  public AuthoritiesContext getAuthoritiesContext() {
    return authoritiesContext;
  }

  public String getSamlToken() {
    return samlToken;
  }

  public boolean isSuite() {
    return suite;
  }

  public boolean isSolution() {
    return solution;
  }
}
