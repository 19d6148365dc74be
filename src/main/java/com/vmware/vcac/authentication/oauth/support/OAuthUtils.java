package com.vmware.vcac.authentication.oauth.support;

import com.vmware.horizon.common.api.token.SuiteToken;
import com.vmware.horizon.common.api.token.SuiteTokenException;

import java.net.URI;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;

/**
 * Checks of OAuth2 access tokens issued by the SSO server.
 */
public final class OAuthUtils {

    /** Scheme, host and port of the SSO server whose tokens are trusted. */
    private static volatile String trustedOrigin;

    /**
     * Not meant to be instantiated; every member is static.
     */
    private OAuthUtils() {
    }

    /**
     * Sets the SSO server whose public key signs the access tokens.
     *
     * @param ssoUrl base URL of the SSO server
     */
    public static void setupConfiguration(String ssoUrl) {
        // Kept as a normalized origin. If ssoUrl has no host, this is null and validateToken then
        // refuses every token. A null ssoUrl fails in URI.create.
        trustedOrigin = origin(ssoUrl);
    }

    /**
     * @return whether the token has not expired yet
     */
    public static boolean isValid(SuiteToken suiteToken) {
        // getExpires is in seconds. The comparison is strict, so a token that expires at second
        // 1000 is already invalid at 1000.4 s.
        return suiteToken.getExpires() > TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    /**
     * Decodes an access token and checks its signature and expiry.
     *
     * @throws BadCredentialsException     if the token cannot be decoded, was not issued by the configured SSO server
     *                                     or its signature is not valid
     * @throws CredentialsExpiredException if the token has expired
     */
    public static SuiteToken validateToken(String accessToken) {
        SuiteToken suiteToken = decode(accessToken);
        String origin = suiteToken.getIssuer() == null ? null : origin(suiteToken.getIssuer());
        if (origin == null || !origin.equals(trustedOrigin)) {
            throw new BadCredentialsException("Access token of an untrusted issuer: " + suiteToken.getIssuer());
        }
        if (!suiteToken.isValidSignature()) {
            throw new BadCredentialsException("Access token with an invalid signature.");
        }
        return checkExpiration(suiteToken);
    }

    private static SuiteToken decode(String accessToken) {
        try {
            return SuiteToken.decodeSuiteToken(accessToken);
        } catch (SuiteTokenException e) {
            throw new BadCredentialsException("Unable to decode access token", e);
        }
    }

    private static SuiteToken checkExpiration(SuiteToken suiteToken) {
        if (!isValid(suiteToken)) {
            throw new CredentialsExpiredException("Access token has expired.");
        }
        return suiteToken;
    }

    /** {@code scheme://host:port} of a URL, with the scheme's default port if it names none; null if not a URL. */
    private static String origin(String url) {
        try {
            URI uri = URI.create(url);
            // A missing port becomes 443 for https and 80 for any other scheme.
            int port = uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
            // A relative or opaque URI has no host and gives null, so its token counts as
            // untrusted.
            return uri.getHost() == null ? null
                    : (uri.getScheme() + "://" + uri.getHost() + ":" + port).toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            // Bad syntax is not passed on; the token is refused as untrusted instead.
            return null;
        }
    }
}
