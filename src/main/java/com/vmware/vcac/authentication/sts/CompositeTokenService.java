/*
 * Routes each TokenService call to the first delegate in the list that supports the call's SSO
 * endpoint or token holder, and falls back to a default service when none does. Endpoint-based
 * calls test supports(SsoEndpoint), while token-based calls test supports(TokenHolder). Neither
 * supports method consults the default service, so this composite reports support only for what a
 * listed delegate supports. The overloads that take a raw token and a tenant name wrap them in a
 * TokenHolder and go through the holder-based path. The configured flag is computed in the
 * constructor and re-checked on later calls until every delegate reports configured.
 */
package com.vmware.vcac.authentication.sts;

import com.vmware.vcac.authentication.context.Tenant;
import com.vmware.vcac.platform.rest.client.authentication.Authentication;
import com.vmware.vcac.platform.security.scope.TokenHolder;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/* TODO: define a strategy which TokenService to use for every method */

public class CompositeTokenService implements TokenService<Object> {

    /**
     * Order matters: the first delegate whose supports check passes handles the call.
     */
    private List<TokenService<Object>> tokenServices = Collections.emptyList();
    /**
     * Cast unchecked to TokenService<Object> so it accepts the same Object tokens as the listed
     * delegates.
     */
    private TokenService<Object> defaultTokenService;
    /**
     * Once true it stays true, and isConfigured stops polling the delegates.
     */
    private boolean configured;

    public CompositeTokenService(List<TokenService<Object>> tokenServices, TokenService<?> defaultTokenService) {
        this.tokenServices = tokenServices;
        this.defaultTokenService = (TokenService<Object>) defaultTokenService;

        // Sets the flag eagerly when all delegates are already configured at construction.
        isConfigured();
    }

    @Override
    public boolean isConfigured() {
        // While false, each call re-polls every delegate; an empty list yields true at once, and
        // the default service is never checked here.
        if (!configured) {
            configured = true;
            for (TokenService<?> tokenService : tokenServices) {
                if (!tokenService.isConfigured()) {
                    configured = false;
                    break;
                }
            }
        }

        return configured;
    }

    @Override
    public Authentication localSolutionAuthentication(Tenant tenant, SsoEndpoint ssoEndpoint) {
        for (TokenService<?> tokenService : tokenServices) {
            if (tokenService.supports(ssoEndpoint)) {
                return tokenService.localSolutionAuthentication(tenant, ssoEndpoint);
            }
        }
        // Reached when the list is empty or when no delegate supports the endpoint.
        return defaultTokenService.localSolutionAuthentication(tenant, ssoEndpoint);
    }

    @Override
    public Authentication localSolutionAuthenticationWithDelegationFor(Tenant tenant, String ownerId,
            SsoEndpoint ssoEndpoint) {
        for (TokenService<?> tokenService : tokenServices) {
            if (tokenService.supports(ssoEndpoint)) {
                return tokenService.localSolutionAuthenticationWithDelegationFor(tenant, ownerId, ssoEndpoint);
            }
        }
        return defaultTokenService.localSolutionAuthenticationWithDelegationFor(tenant, ownerId, ssoEndpoint);
    }

    @Override
    public Authentication propagatingAuthenticationWithDelegationFor(TokenHolder tokenHolder, String ownerId,
            SsoEndpoint ssoEndpoint) {
        for (TokenService<?> tokenService : tokenServices) {
            // Chosen by token holder rather than by endpoint, unlike the two
            // solution-authentication methods above.
            if (tokenService.supports(tokenHolder)) {
                return tokenService.propagatingAuthenticationWithDelegationFor(tokenHolder, ownerId, ssoEndpoint);
            }
        }
        return defaultTokenService.propagatingAuthenticationWithDelegationFor(tokenHolder, ownerId, ssoEndpoint);
    }

    @Override
    public Object acquireSolutionToken(String tenant, SsoEndpoint ssoEndpoint) {
        for (TokenService<?> tokenService : tokenServices) {
            if (tokenService.supports(ssoEndpoint)) {
                return tokenService.acquireSolutionToken(tenant, ssoEndpoint);
            }
        }
        return defaultTokenService.acquireSolutionToken(tenant, ssoEndpoint);
    }

    @Override
    public Object acquireActAsToken(Object bearerToken, String tenant, SsoEndpoint ssoEndpoint) {
        // Wraps the raw token with its tenant so the holder overload below can route by
        // supports(TokenHolder).
        TokenHolder holder = new TokenHolder(new Tenant(tenant), bearerToken);
        return acquireActAsToken(holder, ssoEndpoint);
    }

    @Override
    public Object renewHoKToken(Object hokToken, String tenant, SsoEndpoint ssoEndpoint) {
        TokenHolder holder = new TokenHolder(new Tenant(tenant), hokToken);
        return renewHoKToken(holder, ssoEndpoint);
    }

    @Override
    public Object acquireActAsToken(String tenant, String username, String password, SsoEndpoint ssoEndpoint) {
        // Username and password go unchanged to the first delegate that supports the endpoint.
        for (TokenService<?> tokenService : tokenServices) {
            if (tokenService.supports(ssoEndpoint)) {
                return tokenService.acquireActAsToken(tenant, username, password, ssoEndpoint);
            }
        }
        return defaultTokenService.acquireActAsToken(tenant, username, password, ssoEndpoint);
    }

    @Override
    public boolean supports(SsoEndpoint ssoEndpoint) {
        // The default service is not asked, so this may return false even though calls would still
        // be handed to the default.
        for (TokenService<?> tokenService : tokenServices) {
            if (tokenService.supports(ssoEndpoint)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean supports(TokenHolder tokenHolder) {
        for (TokenService<?> tokenService : tokenServices) {
            if (tokenService.supports(tokenHolder)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object acquireActAsToken(TokenHolder holder, SsoEndpoint ssoEndpoint) {
        // Chosen by supports(TokenHolder); the raw-token overload above ends up here too.
        for (TokenService<?> tokenService : tokenServices) {
            if (tokenService.supports(holder)) {
                return tokenService.acquireActAsToken(holder, ssoEndpoint);
            }
        }
        return defaultTokenService.acquireActAsToken(holder, ssoEndpoint);
    }

    @Override
    public Object renewHoKToken(TokenHolder holder, SsoEndpoint ssoEndpoint) {
        for (TokenService<?> tokenService : tokenServices) {
            if (tokenService.supports(holder)) {
                return tokenService.renewHoKToken(holder, ssoEndpoint);
            }
        }
        return defaultTokenService.renewHoKToken(holder, ssoEndpoint);
    }

    @Override
    public Date getExpirationTime(TokenHolder tokenHolder) {
        // Example: with delegates A and B where only B supports the holder, B's expiration time is
        // returned and the default is skipped.
        for (TokenService<Object> tokenService : tokenServices) {
            if (tokenService.supports(tokenHolder)) {
                return tokenService.getExpirationTime(tokenHolder);
            }
        }
        return defaultTokenService.getExpirationTime(tokenHolder);
    }

    @Override
    public String serializeToken(TokenHolder tokenHolder) {
        for (TokenService<Object> tokenService : tokenServices) {
            if (tokenService.supports(tokenHolder)) {
                return tokenService.serializeToken(tokenHolder);
            }
        }
        return defaultTokenService.serializeToken(tokenHolder);
    }


    @Override
    public String getPrincipal(TokenHolder tokenHolder) {
        for (TokenService<Object> tokenService : tokenServices) {
            if (tokenService.supports(tokenHolder)) {
                return tokenService.getPrincipal(tokenHolder);
            }
        }
        return defaultTokenService.getPrincipal(tokenHolder);
    }

    @Override
    public TokenHolder acquireUserToken(String tenant, String userName, String password, SsoEndpoint ssoEndpoint) {
        // Routed by endpoint like acquireSolutionToken; the returned holder comes straight from
        // the chosen delegate.
        for (TokenService<Object> tokenService : tokenServices) {
            if (tokenService.supports(ssoEndpoint)) {
                return tokenService.acquireUserToken(tenant, userName, password, ssoEndpoint);
            }
        }
        return defaultTokenService.acquireUserToken(tenant, userName, password, ssoEndpoint);
    }

}
