/*
 * Servlet filter base that authenticates requests through a subclass's attemptAuthentication step
 * and records the outcome in Spring's SecurityContextHolder. doFilter wraps the request and skips
 * the work when the context already holds an authenticated Authentication. Otherwise it times the
 * attempt, then continues the chain unauthenticated, stores the result, or passes a failure to
 * handleException. handleException clears the context and lets the entry point write the response.
 * The authentication manager and the entry point are injected through setters, and both must be
 * set before initFilterBean runs, because it asserts them.
 */
package com.vmware.vcac.authentication.http.spring;

import com.vmware.vcac.authentication.http.SamlAuthenticationException;
import com.vmware.vcac.authentication.http.ServiceHttpServletRequestWrapper;
import com.vmware.vcac.platform.metrics.MetricsLogger;
import com.vmware.vcac.platform.metrics.Timer;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.util.Assert;
import org.springframework.web.filter.GenericFilterBean;

public abstract class BaseTokenAuthenticationFilter extends GenericFilterBean {

  protected AuthenticationEntryPoint authenticationEntryPoint;

  protected AuthenticationManager authenticationManager;

  private final Timer baseTokenAuthenticationFilterTimer = Timer.timer(BaseTokenAuthenticationFilter.class.getName());

  @Override
  public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
          throws IOException, ServletException {

    // The request is wrapped only once: a request that an earlier filter already wrapped is passed
    // on unchanged.
    HttpServletRequest httpRequest = (HttpServletRequest) req;
    if(!(httpRequest instanceof ServiceHttpServletRequestWrapper)) {
      httpRequest = new ServiceHttpServletRequestWrapper(httpRequest);
    }

    HttpServletResponse response = (HttpServletResponse) res;

    boolean requiresAuthentication = requiresAuthentication(httpRequest, response);
    boolean noAuthenticationRequired = !requiresAuthentication;

    if (noAuthenticationRequired) {
      chain.doFilter(httpRequest, response);
      // we're done with this filter.
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Request is to process authentication");
    }

    Authentication authResult;
    try {
      // The timer context is tagged with method=attemptAuthentication, so only the subclass's
      // authentication work is measured.
      Timer.Context attemptAuthenticationContext = baseTokenAuthenticationFilterTimer.time(MetricsLogger.mp("method", "attemptAuthentication"));
      authResult = attemptAuthentication(httpRequest, response);
      attemptAuthenticationContext.stop();
      // A null result lets the request go on unauthenticated, and nothing is written to the
      // security context.
      if (authResult == null) {
        // return immediately as subclass has indicated that it cannot do
        // authentication
        chain.doFilter(httpRequest, response);
        return;
      }
    } catch (AuthenticationException failed) {
      // The entry point called inside handleException writes the response for the failed attempt.
      handleException(httpRequest, response, failed);
      // don't continue the filter chain
      return;
    } catch(SamlAuthenticationException e) {
      // Report a SamlAuthenticationException as an AuthenticationException.
      handleException(httpRequest, response, new BadCredentialsException("Unable to authenticate with SamlToken", e));
      return;
    }
    // The result is stored before the chain continues, so later filters and the target see the
    // authenticated user.
    onSuccessfulAuthentication(httpRequest, response, authResult);
    chain.doFilter(httpRequest, response);
  }

  /**
   * Indicates whether this filter should attempt to process a request. Always true
   * unless there is already an authenticated Authentication in the spring
   * SecurityContextHolder, in which case this filter is skipped.
   *
   * @return whether or not Authentication is expected on request
   */
  protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
    // Reads the current thread's security context. An Authentication that is present but not
    // authenticated still causes a new attempt.
    Authentication authentication =  SecurityContextHolder.getContext().getAuthentication();
    if (null != authentication && authentication.isAuthenticated()) {
      return false;
    }
    return true;
  }

  protected abstract Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
          throws AuthenticationException, IOException, ServletException;

  protected void handleException(HttpServletRequest request, HttpServletResponse response,
          AuthenticationException failed) throws IOException, ServletException {
    // Clearing first makes sure no earlier Authentication remains in place for the rest of a
    // request whose authentication failed.
    SecurityContextHolder.clearContext();
    logger.warn("Authentication request for '" + request.getRequestURI()
            + "' failed with: " + failed.getMessage());
    if (logger.isDebugEnabled()) {
      logger.debug("Authentication failure exception:", failed);
    }

    // Subclasses run their hook before the entry point writes the response, so they can still act
    // on the request or the response.
    onUnsuccessfulAuthentication(request, response, failed);

    // Return our entry point immediately
    authenticationEntryPoint.commence(request, response, failed);
  }

  protected void onSuccessfulAuthentication(HttpServletRequest request,
          HttpServletResponse response, Authentication authResult) {
    SecurityContextHolder.getContext().setAuthentication(authResult);
  }

  /**
   * Does nothing here. Overriding it lets a subclass react to a failure without replacing
   * handleException.
   */
  protected void onUnsuccessfulAuthentication(HttpServletRequest request,
          HttpServletResponse response, AuthenticationException failed) {
    // NOOP. Available for sub-classes
  }

  protected AuthenticationEntryPoint getAuthenticationEntryPoint() {
    return authenticationEntryPoint;
  }

  protected AuthenticationManager getAuthenticationManager() {
    return authenticationManager;
  }

  public void setAuthenticationManager(AuthenticationManager authenticationManager) {
    this.authenticationManager = authenticationManager;
  }

  public void setAuthenticationEntryPoint(
          AuthenticationEntryPoint authenticationEntryPoint) {
    this.authenticationEntryPoint = authenticationEntryPoint;
  }

  @Override
  protected void initFilterBean() throws ServletException {
    // Runs during bean initialisation, so a filter missing either collaborator fails at startup
    // rather than on its first request.
    Assert.notNull(this.authenticationManager, "AuthenticationManager must not be null");
    Assert.notNull(this.authenticationEntryPoint, "SamlAuthenticationEntryPoint must not be null");
  }

}
