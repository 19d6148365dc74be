/* Stand-in for the vSphere SSO client SDK's TokenSpec (com.vmware.vim.sso.client): the properties requested for a token. */
package com.vmware.vim.sso.client;

/**
 * What a token request asks the STS for: lifetime, renewability and delegation.
 */
public final class TokenSpec {

   private final long _tokenLifetime;
   private final boolean _renewable;
   private final DelegationSpec _delegationSpec;

   private TokenSpec(Builder builder) {
      _tokenLifetime = builder._tokenLifetime;
      _renewable = builder._renewable;
      _delegationSpec = builder._delegationSpec;
   }

   /**
    * @return the requested lifetime in seconds
    */
   public long getTokenLifetime() {
      return _tokenLifetime;
   }

   public boolean isRenewable() {
      return _renewable;
   }

   /**
    * @return the delegation part of the request, {@code null} if none was given
    */
   public DelegationSpec getDelegationSpec() {
      return _delegationSpec;
   }

   /**
    * Builds a {@link TokenSpec}; not renewable and without delegation unless set.
    */
   public static final class Builder {

      private final long _tokenLifetime;
      private boolean _renewable;
      private DelegationSpec _delegationSpec;

      /**
       * @param tokenLifetime the requested lifetime in seconds
       */
      public Builder(long tokenLifetime) {
         _tokenLifetime = tokenLifetime;
      }

      public Builder renewable(boolean renewable) {
         _renewable = renewable;
         return this;
      }

      public Builder delegationSpec(DelegationSpec delegationSpec) {
         _delegationSpec = delegationSpec;
         return this;
      }

      public TokenSpec createTokenSpec() {
         return new TokenSpec(this);
      }
   }

   /**
    * Whether the issued token may be delegated, to whom, and the token to act as.
    */
   public static final class DelegationSpec {

      private final boolean _delegable;
      private final String _delegateTo;
      private final SamlToken _actAsToken;

      public DelegationSpec(boolean delegable) {
         this(delegable, null);
      }

      /**
       * @param delegateTo name of the principal the token is delegated to, {@code null} for none
       */
      public DelegationSpec(boolean delegable, String delegateTo) {
         _delegable = delegable;
         _delegateTo = delegateTo;
         _actAsToken = null;
      }

      /**
       * @param actAsToken the token whose subject the issued token acts as
       */
      public DelegationSpec(SamlToken actAsToken, boolean delegable) {
         _delegable = delegable;
         _delegateTo = null;
         _actAsToken = actAsToken;
      }

      public boolean isDelegable() {
         return _delegable;
      }

      public String getDelegateTo() {
         return _delegateTo;
      }

      public SamlToken getActAsToken() {
         return _actAsToken;
      }
   }
}
