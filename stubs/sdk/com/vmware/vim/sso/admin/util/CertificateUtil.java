/* Stand-in for the vSphere SSO admin client SDK's CertificateUtil (com.vmware.vim.sso.admin.util): certificate fingerprints. */
package com.vmware.vim.sso.admin.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Certificate helpers.
 */
public final class CertificateUtil {

   private CertificateUtil() {
   }

   /**
    * @return the SHA-1 fingerprint of the encoded certificate, as upper case
    *         hex pairs separated by colons (e.g. {@code 3F:A0:...})
    */
   public static String calculateFingerprint(X509Certificate certificate) {
      byte[] digest;
      try {
         digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
      } catch (CertificateEncodingException e) {
         throw new IllegalArgumentException("The certificate cannot be encoded", e);
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException("SHA-1 is not available", e);
      }
      StringBuilder fingerprint = new StringBuilder(digest.length * 3);
      for (byte b : digest) {
         if (fingerprint.length() > 0) {
            fingerprint.append(':');
         }
         fingerprint.append(String.format("%02X", b));
      }
      return fingerprint.toString();
   }
}
