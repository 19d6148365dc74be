/*
 * Builds a Spring Security request matcher from one or more Ant-style path patterns, each paired
 * with an optional HTTP method. Patterns are gathered in a map by the constructors, and getObject
 * turns each entry into an AntPathRequestMatcher inside a private composite that accepts a request
 * when any of them matches.
 */
package com.vmware.vcac.authentication.http.spring;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

public class RequestMatcherFactoryBean implements FactoryBean<RequestMatcher> {
    
    /**
     * Keyed by pattern, so giving the same pattern twice keeps only the last method; a null method
     * lets the pattern match every HTTP method.
     */
    private final Map<String,String> patternToMethods 
    = new HashMap<>();

    public RequestMatcherFactoryBean( String pattern) {
        // A null method means the pattern matches requests of any HTTP method.
        this(pattern, null);
    }

    public RequestMatcherFactoryBean( String pattern, String httpMethod) {
        patternToMethods.put(pattern, httpMethod);
    }

    public RequestMatcherFactoryBean(
            Map<String, String> patternToMethods) {
        this.patternToMethods.putAll(patternToMethods);
    }
    
    @Override
    public RequestMatcher getObject() throws Exception {
        // Fails fast, because an empty composite would match no request.
        if (patternToMethods.isEmpty()) {
            throw new IllegalArgumentException(
                    "At least one pattern must be defined.");
        }
        MatchFirstCompositeRequestMatcher matcher 
            = new MatchFirstCompositeRequestMatcher();
        // HashMap order is unspecified, but the result is a logical OR, so order only affects
        // which matcher is tried first.
        for (Map.Entry<String, String> entry : patternToMethods.entrySet()) {
            matcher.addMatcher(new AntPathRequestMatcher(entry.getKey(), entry.getValue()));
        }
        return matcher;
    }

    @Override
    public Class<?> getObjectType() {
        return RequestMatcher.class;
    }

    @Override
    public boolean isSingleton() {
        // Spring caches the first object built, even though each call here creates a new
        // composite.
        return true;
    }
    
    private static class MatchFirstCompositeRequestMatcher implements RequestMatcher {
        
        private final List<RequestMatcher> matchers = new ArrayList<>();
        
        @Override
        public boolean matches(HttpServletRequest request) {
            // Stops at the first matcher that accepts the request; with no matchers it returns
            // false.
            for (RequestMatcher matcher : matchers) {
                if (matcher.matches(request)) {
                    return true;
                }
            }
            return false;
        }
        
        public void addMatcher(RequestMatcher matcher) {
            matchers.add(matcher);
        }

    }

}
