/*
 * Static helpers: a SAML token is valid only when present and not within a margin of its expiry,
 * and a lifetime is added to the current time in whole epoch seconds.
 */
package com.vmware.vcac.authentication.saml.support;

import com.vmware.vim.sso.client.SamlToken;

public final class SsoUtils {

    private static final long ONE_MINUTE = 60 * 1000;

    private SsoUtils() { }

    public static long computeTokenLifetime(long tokenLifetime) {
        return (System.currentTimeMillis() / 1000) + tokenLifetime;
    }

    public static boolean isValid(SamlToken samlToken) {
        return isValid(samlToken, ONE_MINUTE);
    }

    public static boolean isValid(SamlToken samlToken, long offest) {
        if (null == samlToken || isExpired(samlToken, offest)) {
            return false;
        }
        return true;
    }

    private static boolean isExpired(SamlToken samlToken, long offsetInMillis) {
        // With the default 60000 ms offset, a token expiring 30 s from now already counts as
        // expired.
        return (samlToken.getExpirationTime().getTime() - offsetInMillis) < System.currentTimeMillis();
    }

}
