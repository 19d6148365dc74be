package com.vmware.vcac.authentication.sts;

import com.vmware.vcac.authentication.context.Tenant;
import com.vmware.vcac.platform.rest.client.authentication.Authentication;
import com.vmware.vcac.platform.security.scope.TokenHolder;

import java.util.Date;

/**
 * Base contract for all Token Services.
 * Provides functionality to acquire solution and act as tokens, renew tokens, etc.
 *
 * Each implementation has to support particular format of token - hence the generic nature of this interface.
 * @param <T> the type of the actual token handled by the implementing class
 */
public interface TokenService<T> {

   /**
    *
    * @return True if there is enough configuration information in order to instantiate a
    * functional service.
    */
   boolean isConfigured();

   /**
    * Obtains a solution auth context to authenticate the solution user.
    * The first parameter is the tenant.
    *
    * @return Authentication
    */
   Authentication localSolutionAuthentication(Tenant tenant, SsoEndpoint ssoEndpoint);

   /**
    * Obtains a solution auth context to authenticate the solution user with a delegate user
    * @return Authentication
    */
   Authentication localSolutionAuthenticationWithDelegationFor(Tenant tenant,
                                                               String delegateUser,
                                                               SsoEndpoint ssoEndpoint);

   /**
    * Obtains an auth context to authenticate the user with a delegate user,
    * using the token from the passed in TokenHolder
    * @return Authentication
    */
   Authentication propagatingAuthenticationWithDelegationFor(TokenHolder propagationTokenHolder, String delegateUser, SsoEndpoint ssoEndpoint);

   /**
    * Obtains a solution token for the solution in the given tenant
    * @param tenant
    *
    * @return the token
    */
   T acquireSolutionToken(String tenant, SsoEndpoint ssoEndpoint);

   /**
    * Obtains a token for acting as the subject of an existing token
    * @param token the existing token
    * @param tenant the tenant of the token
    * @return the token
    */
   T acquireActAsToken(T token, String tenant, SsoEndpoint ssoEndpoint);

   /**
    * Obtains a token for acting as a user with username and password.
    * The username, password, tenantID allow to act on behalf of the user
    * Example: Solution user acting as a particular user part of some tenant
    * @param tenantID
    * @param username
    * @param password
    * @return the token
    */
   T acquireActAsToken(String tenantID, String username, String password, SsoEndpoint ssoEndpoint);

   /**
    * Obtains a token for acting as a user using the authentication context of that particular user.
    * The authentication context allows to act on behalf of the user
    * Example: Solution user acting as a particular user part of some tenant
    *
    * @param authContext
    * @return the token
    */
   T acquireActAsToken(TokenHolder authContext, SsoEndpoint ssoEndpoint);

   /**
    * Renews a token, valid or expired. The authContext defines the context which can renew the tokens
    * @param authContext
    * @return the renewed token
    */
   T renewHoKToken(TokenHolder authContext, SsoEndpoint ssoEndpoint);

   /**
    * Renews a token, valid or expired.
    * The token is renewed in the context of its tenant
    * @param auth
    * @param tenant
    * @return the renewed token
    */
   T renewHoKToken(T auth, String tenant, SsoEndpoint ssoEndpoint);

   /**
    * Acquires a simple user token
    * @param tenantID
    * @param username
    * @param password
    * @return the token holder
    */
   TokenHolder acquireUserToken(String tenantID, String username, String password, SsoEndpoint ssoEndpoint);

   /**
    * Gets the expiration time of the token - most of the tokens have expiration date
    * @param tokenHolder
    * @return the expiration time
    */
   Date getExpirationTime(TokenHolder tokenHolder);

   /**
    * Serialize the token.
    * @param tokenHolder
    * @return the serialized token
    */
   String serializeToken(TokenHolder tokenHolder);


   /**
    * Extract the user principal (or "user name") of the token
    * @param tokenHolder the token
    * @return the principal
    */
   String getPrincipal(TokenHolder tokenHolder);

   /**
    * Checks if the specified SsoEndpoint is supported by this TokenService
    *
    * A TokenService may not be able to work with the specified endpoint
    * if for example the endpoint is SOAP based and the service operates
    * only through JSON (REST).
    * @param ssoEndpoint the endpoint to check
    * @return true if the endpoint is supported, otherwise false
    */
   boolean supports(SsoEndpoint ssoEndpoint);

   /**
    * Checks if the specified token could be decoded by this TokenService
    *
    * A token could not be decoded by the token service if for example
    * that token is json based while the token service supports only soap
    * @param tokenHolder the token to check
    * @return true if the token can be decoded, otherwise false
    */
   boolean supports(TokenHolder tokenHolder);
}
