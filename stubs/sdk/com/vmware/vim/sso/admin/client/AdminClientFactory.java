/* Stand-in for the vSphere SSO admin client SDK's AdminClientFactory (com.vmware.vim.sso.admin.client): creates admin clients. */
package com.vmware.vim.sso.admin.client;

/**
 * Creates {@link AdminClient}s for one admin server.
 */
public interface AdminClientFactory {

   /**
    * @return an unauthenticated client, enough for the server configuration
    */
   AdminClient createAdminClient();

   /**
    * @return a client that authenticates with the configured token
    */
   AdminClient createAdminClient(ClientConfiguration configuration);
}
