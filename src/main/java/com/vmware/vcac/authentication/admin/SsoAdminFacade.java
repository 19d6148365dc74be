/*
 * Registers and removes SSO solution users for a tenant on top of an SsoAdminClientFactory. Each
 * public operation opens its own admin client, does its work, and closes the client in a finally
 * block, so no client outlives a call. Checked admin exceptions are translated. Permission and
 * authentication failures become SsoAdminClientException, while invalid principals and duplicate
 * certificates become InvalidSolutionUserException.
 */
package com.vmware.vcac.authentication.admin;

import com.vmware.vcac.platform.security.CertificateHandle;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.RoleManagement;
import com.vmware.vim.sso.admin.SolutionDetails;
import com.vmware.vim.sso.admin.SolutionUser;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.exception.DuplicateSolutionCertificateException;
import com.vmware.vim.sso.admin.exception.InvalidPrincipalException;
import com.vmware.vim.sso.admin.exception.NoPermissionException;
import com.vmware.vim.sso.admin.exception.NotAuthenticatedException;

import java.security.cert.X509Certificate;

public class SsoAdminFacade {

    /**
     * Supplies the admin clients and also releases them through close.
     */
    private final SsoAdminClientFactory adminClientFactory;

    public SsoAdminFacade(SsoAdminClientFactory adminClientFactory) {
        this.adminClientFactory = adminClientFactory;
    }

    /**
     * Registers a solution user in SSO.
     *
     * @param tenant
     *            the tenant name.
     * @param solutionCert
     *            the solution certificate
     * @param solutionName
     *            the solution id
     * @param description
     *            description of the solution
     * @param tenantAdmin
     *            username of the tenant admin
     * @param tenantPassword
     *            password of the tenant admin
     * @param grantAdmin
     *            true if administrator role should be granted to solution. false otherwise.
     * @return the principal id of the registered solution
     * */
    public PrincipalId registerSolution(String tenant,
    X509Certificate solutionCert, String solutionName,
    String description, String tenantAdmin, String tenantPassword, boolean grantAdmin) {

        // Created before the try, so if creation fails there is nothing to close and the factory's
        // exception propagates unchanged.
        AdminClient adminClient = adminClientFactory.createSSOAdminClient(
        tenant, tenantAdmin, tenantPassword);

        try{
            // grantAdmin only decides whether administrator roles are added; ActAsUser is granted
            // either way.
            return createSolutionWithActAsUserRole(
            solutionCert, solutionName, description, adminClient, grantAdmin);
        } catch(NoPermissionException e) {
            throw new SsoAdminClientException(e);
        } catch (InvalidPrincipalException e) {
            throw new InvalidSolutionUserException(e);
        } catch (DuplicateSolutionCertificateException e) {
            throw new InvalidSolutionUserException(e);
        } catch (NotAuthenticatedException e) {
            throw new SsoAdminClientException(e);
        } finally {
            adminClientFactory.close(adminClient);
        }
    }

    /**
     * Idempotent registration keyed by solution name. It returns true when a user was created and
     * false when a user with that name already has an equal certificate. It throws
     * InvalidSolutionUserException when the stored certificate differs.
     */
    public boolean registerSolutionUser(String tenant,
    X509Certificate solutionCert, String solutionName,
    String description, String admin, String password) {

        AdminClient adminClient = adminClientFactory.createSSOAdminClient(
        tenant, admin, password);
        try {
            try {
                SolutionUser existingSolution =
                adminClient.getPrincipalDiscovery().findSolutionUser(solutionName);

                if(existingSolution == null) {
                    createSolutionWithActAsUserRole(
                    solutionCert, solutionName, description, adminClient, false);
                    return true;
                }
                else if(!existingSolution.getDetails().getCertificate().equals(solutionCert)) {
                    // Certificate equality compares encoded forms, so a re-issued certificate for
                    // the same subject counts as different and lands here.
                    throw new InvalidSolutionUserException("The solution user has already " +
                    "been registered with a different certificate.");
                }
            } catch (NoPermissionException e) {
                throw new SsoAdminClientException(e);
            } catch (NotAuthenticatedException e) {
                throw new SsoAdminClientException(e);
            } catch (InvalidPrincipalException e) {
                throw new InvalidSolutionUserException(e);
            } catch (DuplicateSolutionCertificateException e) {
                throw new InvalidSolutionUserException(e);
            }

            // Reached only when the existing user already carries the same certificate.
            return false;
        } finally {
            adminClientFactory.close(adminClient);
        }
    }

    public void deleteSolutionUser(String tenant, String solutionName, String admin, String password) {
        AdminClient adminClient = adminClientFactory.createSSOAdminClient(
        tenant, admin, password);
        try{
            adminClient.getPrincipalManagement().deleteLocalPrincipal(solutionName);
        } catch(NoPermissionException | NotAuthenticatedException e) {
            throw new SsoAdminClientException(e);
        } catch(InvalidPrincipalException e) {
            throw new InvalidSolutionUserException(e);
        } finally {
            adminClientFactory.close(adminClient);
        }
    }

    /**
     * Certificate-authenticated variant: the tenant admin is identified by a certificate handle,
     * and administrator roles are never granted.
     */
    public PrincipalId registerSolution(String tenant,
    X509Certificate solutionCert, String solutionName, String description,
    CertificateHandle tenantAdminCertificateHandle) {

        AdminClient adminClient = adminClientFactory.createSSOAdminClient(
        tenant, tenantAdminCertificateHandle);

        try{
            return createSolutionWithActAsUserRole(
            solutionCert, solutionName, description, adminClient, false);
        } catch(NoPermissionException e) {
            throw new SsoAdminClientException(e);
        } catch (InvalidPrincipalException e) {
            throw new InvalidSolutionUserException(e);
        } catch (DuplicateSolutionCertificateException e) {
            throw new InvalidSolutionUserException(e);
        } catch (NotAuthenticatedException e) {
            throw new SsoAdminClientException(e);
        } finally {
            adminClientFactory.close(adminClient);
        }
    }

    /**
     * The user must be created first because every role grant below needs its principal id.
     */
    private PrincipalId createSolutionWithActAsUserRole(
    X509Certificate solutionCert, String solutionName, String description,
    AdminClient adminClient, boolean grantAdmin) throws
    InvalidPrincipalException, DuplicateSolutionCertificateException,
    NotAuthenticatedException {
        SolutionDetails details = new SolutionDetails(solutionCert, description);

        PrincipalId principalId = adminClient.getPrincipalManagement()
        .createLocalSolutionUser(solutionName, details);
        if(grantAdmin) {
            // Grants both the identity-provider administrator provisioning role and the general
            // Administrator role.
            adminClient.getRoleManagement().grantIDPProvisioningRole(principalId,
            RoleManagement.IDPProvisioningRole.IDPAdministrator);
            adminClient.getRoleManagement().setRole(principalId, RoleManagement.Role.Administrator);
        }
        // A false result means the grant was refused without an exception; throwing here means no
        // caller receives a principal that lacks ActAsUser.
        boolean granted = adminClient.getRoleManagement()
        .grantWSTrustRole(principalId, RoleManagement.WSTrustRole.ActAsUser);
        if(!granted) {
            throw new SsoAdminClientException("Current user doesn't have rights " +
            "to assign ActAs rights to solution.");
        }

        return principalId;
    }
}
