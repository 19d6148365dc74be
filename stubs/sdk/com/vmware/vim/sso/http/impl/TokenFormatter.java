/* Stand-in for the vSphere SSO HTTP SDK's TokenFormatter (com.vmware.vim.sso.http.impl): reads SIGN header chunks. */
package com.vmware.vim.sso.http.impl;

/**
 * Parses the {@code Authorization: SIGN ...} header chunks into a {@link Token}.
 */
public final class TokenFormatter {

   public static TokenFormatter newInstance() {
      return new TokenFormatter();
   }

   /**
    * @throws com.vmware.vim.sso.http.AuthException if the chunks are not a SIGN header
    */
   public Token parse(String[] chunks) {
      throw new UnsupportedOperationException("SIGN header parsing is not implemented yet");
   }
}
