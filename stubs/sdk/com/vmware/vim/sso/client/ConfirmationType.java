/* Stand-in for the vSphere SSO client SDK's ConfirmationType (com.vmware.vim.sso.client): how a token's subject is confirmed. */
package com.vmware.vim.sso.client;

/**
 * Subject confirmation method of a SAML token.
 */
public enum ConfirmationType {
   BEARER, HOLDER_OF_KEY
}
