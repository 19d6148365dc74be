/*
 * Extracts the SAML token text from a token header without verifying it.
 */
package com.vmware.vim.sso.http.impl;

public class InternalSamlDecoder {
   public static String decode(String[] tokenTxt) {
      final Token token = TokenFormatter.newInstance().parse(tokenTxt);
      return token.samlToken();
   }

}
