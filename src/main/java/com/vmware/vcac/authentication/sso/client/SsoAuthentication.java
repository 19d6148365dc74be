/*
 * Fixed-token variant of BaseSsoAuthentication: it holds one HoK token and one private key for its
 * whole life and has no delegate token, so getDelegateToken returns null.
 */
package com.vmware.vcac.authentication.sso.client;

import com.vmware.vim.sso.client.SamlToken;

import java.security.PrivateKey;

/**
 * Authentication bearing a HoK token.
 */
public final class SsoAuthentication extends BaseSsoAuthentication {

    private final SamlToken hokToken;

    public SsoAuthentication(SamlToken hokToken, PrivateKey key) {
        super(key);
        this.hokToken = hokToken;
    }

    @Override
    public SamlToken getHoKToken() {
        return hokToken;
    }

    @Override
    public SamlToken getDelegateToken() {
        return null;
    }

}
