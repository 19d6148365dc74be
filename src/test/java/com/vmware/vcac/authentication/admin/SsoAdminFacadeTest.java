package com.vmware.vcac.authentication.admin;

import static com.vmware.vcac.test.SsoFixture.ADMIN;
import static com.vmware.vcac.test.SsoFixture.ADMIN_PASSWORD;
import static com.vmware.vcac.test.SsoFixture.TENANT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.vcac.authentication.sts.STSAdapterException;
import com.vmware.vcac.authentication.sts.SamlTokenService;
import com.vmware.vcac.platform.security.CertificateHandle;
import com.vmware.vcac.stub.sso.SsoStubServer;
import com.vmware.vcac.stub.sso.StubCertificates;
import com.vmware.vcac.test.SsoFixture;
import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.exception.DuplicateSolutionCertificateException;
import com.vmware.vim.sso.admin.exception.InternalError;
import com.vmware.vim.sso.admin.exception.InvalidPrincipalException;
import com.vmware.vim.sso.admin.exception.NoPermissionException;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.AuthenticationFailedException;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.UUID;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J9: solution users registered and deleted through SsoAdminFacade and SsoAdminClientFactoryImpl against the
 * stand-in SSO server.
 */
class SsoAdminFacadeTest {

    /**
     * One server is shared by all tests, so each solution gets a random name to avoid collisions.
     */
    private static final SsoFixture SSO = SsoFixture.get();

    @BeforeAll
    static void trustServer() {
        // Runs before any client connects. The impostor test relies on a server outside this trust
        // failing the handshake.
        SsoFixture.trustServerByDefault();
    }

    private final SsoAdminClientFactoryImpl factory =
            new SsoAdminClientFactoryImpl(SSO.server.host(), SSO.server.port());
    private final SsoAdminFacade facade = new SsoAdminFacade(factory);

    @Test
    void registeredSolutionGetsTokensByItsCertificate() {
        NewSolution solution = new NewSolution();

        // The last argument false grants only ActAsUser. true also grants the administrator roles,
        // as checked below.
        PrincipalId id = facade.registerSolution(TENANT, solution.certificate, solution.name, "a solution", ADMIN,
                ADMIN_PASSWORD, false);

        assertEquals(solution.name, id.getName());
        assertEquals(new HashSet<>(Arrays.asList("ActAsUser")), registered(solution.name).roles);
        // Getting a token with the solution's own key proves that registration bound its
        // certificate.
        SamlToken token = solutionToken(solution.handle());
        assertEquals(solution.name, token.getSubject().getName());
        assertTrue(token.isSolution());
    }

    @Test
    void administratorSolutionRegistersSolutionsByItsCertificate() {
        NewSolution admin = new NewSolution();
        facade.registerSolution(TENANT, admin.certificate, admin.name, "an admin", ADMIN, ADMIN_PASSWORD, true);
        assertEquals(new HashSet<>(Arrays.asList("ActAsUser", "IDPAdministrator", "Administrator")),
                registered(admin.name).roles);
        NewSolution solution = new NewSolution();

        // This overload logs in with the admin solution's certificate instead of a password. It
        // needs the roles granted by true above.
        PrincipalId id = facade.registerSolution(TENANT, solution.certificate, solution.name, "by certificate",
                admin.handle());

        assertEquals(solution.name, id.getName());
        assertEquals(solution.certificate, registered(solution.name).certificate);
    }

    @Test
    void registerSolutionUserOnlyOncePerCertificate() {
        NewSolution solution = new NewSolution();

        // The first call gives true and the same name with the same certificate gives false. The
        // same name with another certificate throws.
        assertTrue(facade.registerSolutionUser(TENANT, solution.certificate, solution.name, "once", ADMIN,
                ADMIN_PASSWORD));
        assertFalse(facade.registerSolutionUser(TENANT, solution.certificate, solution.name, "once", ADMIN,
                ADMIN_PASSWORD));
        // Every NewSolution has its own key pair, so this certificate differs from the one already
        // registered.
        X509Certificate other = new NewSolution().certificate;
        assertThrows(InvalidSolutionUserException.class, () -> facade.registerSolutionUser(TENANT, other,
                solution.name, "other", ADMIN, ADMIN_PASSWORD));
    }

    @Test
    void certificateOfAnotherSolutionIsRefused() {
        NewSolution solution = new NewSolution();

        // The fixture's solution already holds this certificate, so registering it under a new
        // name is refused.
        InvalidSolutionUserException e = assertThrows(InvalidSolutionUserException.class,
                () -> facade.registerSolution(TENANT, SSO.solutionCertificate, solution.name, "copy", ADMIN,
                        ADMIN_PASSWORD, false));

        assertInstanceOf(DuplicateSolutionCertificateException.class, e.getCause());
    }

    @Test
    void deletedSolutionCannotGetTokens() {
        NewSolution solution = new NewSolution();
        facade.registerSolution(TENANT, solution.certificate, solution.name, "short lived", ADMIN, ADMIN_PASSWORD,
                false);
        assertNotNull(solutionToken(solution.handle()));

        // Deleting removes the solution from the tenant.
        facade.deleteSolutionUser(TENANT, solution.name, ADMIN, ADMIN_PASSWORD);

        assertFalse(SSO.server.tenant(TENANT).solutions.containsKey(solution.name));
        // A deleted solution can no longer get tokens.
        assertThrows(STSAdapterException.class, () -> solutionToken(solution.handle()));
        // Deleting is not idempotent: a second delete fails with InvalidPrincipalException as the
        // cause.
        InvalidSolutionUserException e = assertThrows(InvalidSolutionUserException.class,
                () -> facade.deleteSolutionUser(TENANT, solution.name, ADMIN, ADMIN_PASSWORD));
        assertInstanceOf(InvalidPrincipalException.class, e.getCause());
    }

    @Test
    void principalsWithoutAdministratorRoleAreRefused() {
        NewSolution solution = new NewSolution();

        // The plain user and the fixture's solution both lack administrator roles. Both calls fail
        // with NoPermissionException and register nothing.
        SsoAdminClientException byPassword = assertThrows(SsoAdminClientException.class,
                () -> facade.registerSolution(TENANT, solution.certificate, solution.name, "no", SsoFixture.USER,
                        SsoFixture.USER_PASSWORD, false));
        SsoAdminClientException byCertificate = assertThrows(SsoAdminClientException.class,
                () -> facade.registerSolution(TENANT, solution.certificate, solution.name, "no",
                        SSO.solutionHandle));

        assertInstanceOf(NoPermissionException.class, byPassword.getCause());
        assertInstanceOf(NoPermissionException.class, byCertificate.getCause());
        assertFalse(SSO.server.tenant(TENANT).solutions.containsKey(solution.name));
    }

    @Test
    void wrongPasswordUnknownTenantAndNoSsoAreClientErrors() throws IOException {
        NewSolution solution = new NewSolution();
        // The port is free once the socket closes, so connecting there fails with an IOException.
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        SsoAdminFacade noSso = new SsoAdminFacade(new SsoAdminClientFactoryImpl(SSO.server.host(), freePort));

        assertInstanceOf(AuthenticationFailedException.class, assertThrows(SsoAdminClientException.class,
                () -> facade.registerSolutionUser(TENANT, solution.certificate, solution.name, "no", ADMIN, "wrong"))
                .getCause());
        // An unknown tenant comes back from the server as InternalError, not as a distinct error.
        assertInstanceOf(InternalError.class, assertThrows(SsoAdminClientException.class,
                () -> facade.registerSolutionUser("no.such.tenant", solution.certificate, solution.name, "no", ADMIN,
                        ADMIN_PASSWORD)).getCause());
        assertInstanceOf(IOException.class, assertThrows(SsoAdminClientException.class,
                () -> noSso.registerSolutionUser(TENANT, solution.certificate, solution.name, "no", ADMIN,
                        ADMIN_PASSWORD)).getCause());
    }

    @Test
    void serverWithAnUntrustedCertificateGetsNoCredentials() {
        // This server has its own certificate, outside the fixture's trust. Password and
        // certificate logins both fail in the TLS handshake, before any credentials travel.
        try (SsoStubServer impostor = new SsoStubServer().start()) {
            impostor.addTenant(TENANT);
            impostor.addUser(TENANT, ADMIN, ADMIN_PASSWORD, true);
            SsoAdminClientFactoryImpl toImpostor = new SsoAdminClientFactoryImpl(impostor.host(), impostor.port());

            assertInstanceOf(SSLHandshakeException.class, assertThrows(SsoAdminClientException.class,
                    () -> toImpostor.createSSOAdminClient(TENANT, ADMIN, ADMIN_PASSWORD)).getCause());
            assertInstanceOf(SSLHandshakeException.class, assertThrows(SsoAdminClientException.class,
                    () -> toImpostor.createSSOAdminClient(TENANT, SSO.solutionHandle)).getCause());
        }
    }

    @Test
    void closeDisposesTheClient() {
        AdminClient client = factory.createSSOAdminClient(TENANT, ADMIN, ADMIN_PASSWORD);
        assertNotNull(client.getPrincipalDiscovery().findSolutionUser(SsoFixture.SOLUTION));

        // After close, the client throws IllegalStateException on use.
        factory.close(client);

        assertThrows(IllegalStateException.class,
                () -> client.getPrincipalDiscovery().findSolutionUser(SsoFixture.SOLUTION));
    }

    private static SsoStubServer.Solution registered(String name) {
        return SSO.server.tenant(TENANT).solutions.get(name);
    }

    private static SamlToken solutionToken(CertificateHandle handle) {
        // Only the certificate handle is set before acquiring; no context provider is given.
        SamlTokenService tokenService = new SamlTokenService(null);
        tokenService.setSolutionUserCertificateHandle(handle);
        return tokenService.acquireSolutionToken(TENANT, SSO.endpoint);
    }

    /** A solution not registered yet, with its own name, keys and certificate. */
    private static final class NewSolution {
        /**
         * A random name, so every test registers a fresh solution on the shared server.
         */
        final String name = "solution-" + UUID.randomUUID();
        final KeyPair keys = StubCertificates.newKeyPair();
        final X509Certificate certificate = StubCertificates.selfSigned(keys, name);

        CertificateHandle handle() {
            return SsoFixture.keyStore(name, keys, certificate);
        }
    }
}
