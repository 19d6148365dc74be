package com.vmware.vcac.platform.service.config;

import com.vmware.vcac.platform.security.CertificateHandle;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Configuration of the service this library runs in: the SSO host, whether it is a Horizon (vIDM) SSO, the enabled
 * features and the solution user certificate. The values are read from Java system properties when the instance is
 * created:
 * <ul>
 * <li>{@value #SSO_HOST_PROPERTY}: SSO host as {@code host[:port]}</li>
 * <li>{@value #HORIZON_SSO_PROPERTY}: {@code true} if the SSO is a Horizon (vIDM) one</li>
 * <li>{@value #ENABLED_FEATURES_PROPERTY}: enabled features, comma separated</li>
 * <li>{@value #SOLUTION_KEYSTORE_PROPERTY}, {@value #SOLUTION_KEYSTORE_PASSWORD_PROPERTY},
 * {@value #SOLUTION_ALIAS_PROPERTY}: keystore file, its password (also the key's) and alias of the solution user
 * certificate and key</li>
 * </ul>
 * Also parses host strings and URLs.
 */
public class ConfigurationData {

    public static final String SSO_HOST_PROPERTY = "vcac.sso.host";
    public static final String HORIZON_SSO_PROPERTY = "vcac.sso.horizon";
    public static final String ENABLED_FEATURES_PROPERTY = "vcac.features.enabled";
    public static final String SOLUTION_KEYSTORE_PROPERTY = "vcac.solution.keystore";
    public static final String SOLUTION_KEYSTORE_PASSWORD_PROPERTY = "vcac.solution.keystore.password";
    public static final String SOLUTION_ALIAS_PROPERTY = "vcac.solution.alias";

    private static final Pattern HOST_PATTERN =
            Pattern.compile("(?<host>\\[[0-9A-Fa-f:.]+\\]|[^\\s:/?#\\[\\]@]+)(?::(?<port>\\d{1,5}))?");

    private final String ssoHost;
    private final boolean horizonSso;
    private final Set<String> enabledFeatureSet;
    private final CertificateHandle solutionUserCertificateHandle;

    public ConfigurationData() {
        this.ssoHost = System.getProperty(SSO_HOST_PROPERTY);
        this.horizonSso = Boolean.getBoolean(HORIZON_SSO_PROPERTY);
        Set<String> features = new LinkedHashSet<>();
        for (String feature : System.getProperty(ENABLED_FEATURES_PROPERTY, "").split(",")) {
            if (!feature.trim().isEmpty()) {
                features.add(feature.trim());
            }
        }
        this.enabledFeatureSet = Collections.unmodifiableSet(features);
        String keystorePassword = System.getProperty(SOLUTION_KEYSTORE_PASSWORD_PROPERTY);
        this.solutionUserCertificateHandle = new CertificateHandle(System.getProperty(SOLUTION_KEYSTORE_PROPERTY),
                keystorePassword, System.getProperty(SOLUTION_ALIAS_PROPERTY), keystorePassword);
    }

    /**
     * @return the SSO host as {@code host[:port]}, {@code null} if not configured
     */
    public String getSsoHost() {
        return ssoHost;
    }

    public boolean isHorizonSso() {
        return horizonSso;
    }

    public Set<String> getEnabledFeatureSet() {
        return enabledFeatureSet;
    }

    /**
     * @return the handle of the solution user certificate; see {@link CertificateHandle#exists()} for whether it is
     *         configured and present
     */
    public CertificateHandle getSolutionUserCertificateHanlde() {
        return solutionUserCertificateHandle;
    }

    /**
     * Parses {@code host[:port]}; the host may be a name, an IPv4 address or an IPv6 address in brackets.
     *
     * @return the matcher, matched, with the groups {@code host} and {@code port} ({@code null} if absent)
     * @throws IllegalArgumentException if the text is not {@code host[:port]}
     */
    public static Matcher parseHostString(String hostAddress) {
        if (hostAddress == null) {
            throw new IllegalArgumentException("No host address.");
        }
        Matcher matcher = HOST_PATTERN.matcher(hostAddress);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a host[:port] address: " + hostAddress);
        }
        return matcher;
    }

    /**
     * @param address {@code host[:port]} or a full URL
     * @throws IllegalArgumentException if the address is neither
     */
    public static String extractHost(String address) {
        URI url = asUrl(address);
        return url != null ? url.getHost() : parseHostString(address).group("host");
    }

    /**
     * @param address {@code host[:port]} or a full URL
     * @return the port, {@code defaultPort} if the address has none
     * @throws IllegalArgumentException if the address is neither
     */
    public static int extractPort(String address, int defaultPort) {
        URI url = asUrl(address);
        if (url != null) {
            return url.getPort() != -1 ? url.getPort() : defaultPort;
        }
        String port = parseHostString(address).group("port");
        return port != null ? Integer.parseInt(port) : defaultPort;
    }

    /**
     * @param address {@code host[:port]} or a full URL
     * @return the (encoded) path of a URL, {@code defaultPath} if it has none
     * @throws IllegalArgumentException if the address is neither
     */
    public static String extractPath(String address, String defaultPath) {
        URI url = asUrl(address);
        if (url == null) {
            parseHostString(address);
            return defaultPath;
        }
        String path = url.getRawPath();
        return path != null && !path.isEmpty() ? path : defaultPath;
    }

    /**
     * @param address {@code host[:port]} or a full URL
     * @return the (encoded) query of a URL without {@code ?}, {@code null} if it has none
     * @throws IllegalArgumentException if the address is neither
     */
    public static String extractQuery(String address) {
        URI url = asUrl(address);
        if (url == null) {
            parseHostString(address);
            return null;
        }
        return url.getRawQuery();
    }

    /**
     * @return the address as a URL, {@code null} if it is not one (has no scheme)
     */
    private static URI asUrl(String address) {
        if (address == null) {
            throw new IllegalArgumentException("No address.");
        }
        if (!address.contains("://")) {
            return null;
        }
        URI url = URI.create(address);
        if (url.getHost() == null) {
            throw new IllegalArgumentException("No host in URL: " + address);
        }
        return url;
    }
}
