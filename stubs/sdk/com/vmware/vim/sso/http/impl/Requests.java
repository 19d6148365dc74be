/* Stand-in for the vSphere SSO HTTP SDK's Requests (com.vmware.vim.sso.http.impl): the replay guard of signed requests. */
package com.vmware.vim.sso.http.impl;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.http.AuthException;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers the nonces of recent signed requests and refuses replayed or too old ones.
 * A nonce is {@code <milliseconds since the epoch>:<random>}; it is remembered per subject for as long as
 * it would be accepted. The nonces seen are kept for the whole JVM, not per instance: verifiers are made
 * anew (e.g. after a refused request) and a replay must stay refused.
 */
public final class Requests {

   private static final Map<String, Long> SEEN = new HashMap<>();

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
      long now = System.currentTimeMillis();
      long window = (_maxRequestAgeSec + _clockToleranceSec) * 1000L;
      long time = timeOf(nonce);
      if (time < now - window || time > now + _clockToleranceSec * 1000L) {
         throw new AuthException("The request nonce is outside the accepted time window");
      }
      synchronized (SEEN) {
         SEEN.values().removeIf(until -> until < now);
         if (SEEN.putIfAbsent(subject + " " + nonce, time + window) != null) {
            throw new AuthException("The request nonce was used before by " + subject);
         }
      }
   }

   private static long timeOf(String nonce) {
      int colon = nonce.indexOf(':');
      try {
         return Long.parseLong(colon < 0 ? nonce : nonce.substring(0, colon));
      } catch (NumberFormatException e) {
         throw new AuthException("Malformed request nonce", e);
      }
   }
}
