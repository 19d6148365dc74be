/* Stand-in for the vSphere SSO HTTP SDK's Requests (com.vmware.vim.sso.http.impl): the replay guard of signed requests. */
package com.vmware.vim.sso.http.impl;

import com.vmware.vim.sso.PrincipalId;

/**
 * Remembers the nonces of recent signed requests and refuses replayed or too old ones.
 */
public final class Requests {

   private final int _clockToleranceSec;
   private final int _maxRequestAgeSec;

   public Requests(int clockToleranceSec, int maxRequestAgeSec) {
      _clockToleranceSec = clockToleranceSec;
      _maxRequestAgeSec = maxRequestAgeSec;
   }

   /**
    * @throws com.vmware.vim.sso.http.AuthException if the nonce was seen before or is too old
    */
   public void onNewRequest(PrincipalId subject, String nonce) {
      throw new UnsupportedOperationException("Replay checks are not implemented yet");
   }
}
