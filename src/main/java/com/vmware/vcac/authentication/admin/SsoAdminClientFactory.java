package com.vmware.vcac.authentication.admin;

import com.vmware.vcac.platform.security.CertificateHandle;
import com.vmware.vim.sso.admin.client.AdminClient;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Creates clients of the SSO admin server of a tenant, authenticated as a tenant administrator.
 */
public interface SsoAdminClientFactory {

    /**
     * @param tenantName the tenant
     * @param admin      name of the tenant administrator
     * @param password   password of the tenant administrator
     */
    AdminClient createSSOAdminClient(String tenantName, String admin, String password);

    /**
     * @param certificateHandle certificate and private key of an administrator solution
     */
    AdminClient createSSOAdminClient(String tenantName, CertificateHandle certificateHandle);

    AdminClient createSSOAdminClient(String tenantName, X509Certificate cert, PrivateKey key);

    /**
     * Releases a client created by this factory; {@code null} is ignored.
     */
    void close(AdminClient adminClient);
}
