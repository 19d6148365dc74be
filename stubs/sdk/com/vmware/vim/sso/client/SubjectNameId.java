/* Stand-in for the vSphere SSO client SDK's SubjectNameId (com.vmware.vim.sso.client): a token's subject NameID. */
package com.vmware.vim.sso.client;

/**
 * The NameID of a SAML token's subject: its value and its format URI.
 */
public final class SubjectNameId {

   private final String _value;
   private final String _format;

   public SubjectNameId(String value, String format) {
      _value = value;
      _format = format;
   }

   public String getValue() {
      return _value;
   }

   public String getFormat() {
      return _format;
   }
}
