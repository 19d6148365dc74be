package com.vmware.vcac.authentication.saml.support;

import com.vmware.vcac.platform.util.Assert;
import com.vmware.vcac.platform.util.StringUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;

/**
 * Resolves the configured SSO host endpoint. 
 * If the configured host address is "local" (or blank), this class 
 * will automatically detect and replace it with the local host. 
 * If the port is included, e.g. local:1234, the returned address 
 * will also contain the port (sso-host.example:1234).
 */
public class SsoHostResolver implements FactoryBean<String> {

    private static final Logger logger = LoggerFactory.getLogger(SsoHostResolver.class);

    private static final Pattern LOCAL_WEBSSO_PATTERN = Pattern.compile("^(local)(:(\\d+))?$");

    private String ssoHost;

    public SsoHostResolver(String ssoHost) {
        Assert.notNull(ssoHost, "WebSSO host address is required, but has not been set.");
        this.ssoHost = ssoHost;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.FactoryBean#getObject()
     */
    @Override
    public String getObject() throws Exception {
        String resolovedSsoHost = ssoHost;

        if (isWebssoHostDetectionRequired()) {
            String portSpecified = getSpecifiedWebssoHostPort();
            logger.info("WebSSO address is configured as autodetect with specified port: {}", portSpecified);

            try {
                String host = InetAddress.getLocalHost().getCanonicalHostName();
                resolovedSsoHost = portSpecified != null ? host + ":" + portSpecified : host;
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException("WebSSO host was set to 'local', but hostname detection failed.", e);
            }
        }

        logger.info("Final WebSSO host address: {}", resolovedSsoHost);
        return resolovedSsoHost;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.FactoryBean#getObjectType()
     */
    @Override
    public Class<String> getObjectType() {
        return String.class;
    }

    /* (non-Javadoc)
     * @see org.springframework.beans.factory.FactoryBean#isSingleton()
     */
    @Override
    public boolean isSingleton() {
        return false;
    }

    /**
     * Autodetection of Sign On host is required if it is
     * set as blank, or there is "local" with optionally specified port
     */
    private boolean isWebssoHostDetectionRequired() {
        if (StringUtil.isBlank(ssoHost)) {
            return true;
        }
        Matcher matcher = LOCAL_WEBSSO_PATTERN.matcher(ssoHost);
        if (matcher.matches()) {
            return true;
        }
        return false;
    }

    /**
     * @return - the port if specified in the config string "local:1234"
     */
    private String getSpecifiedWebssoHostPort() {
        Matcher matcher = LOCAL_WEBSSO_PATTERN.matcher(ssoHost);
        if (!matcher.matches()) {
            return null;
        }
        return matcher.group(3);
    }
}
