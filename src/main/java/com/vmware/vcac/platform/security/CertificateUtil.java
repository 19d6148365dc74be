/*
 * Computes certificate thumbprints: the digest of the DER encoding, written as colon-separated
 * upper-case hex pairs. The enum maps each algorithm to its MessageDigest name.
 */
package com.vmware.vcac.platform.security;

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
     * Digest algorithms for certificate thumbprints.
     */
    public enum ThumbprintAlgorithm {
        /**
         * A SHA-1 digest is 20 bytes, giving a 59-character thumbprint of 20 pairs and 19 colons.
         */
        SHA_1("SHA-1");

        private final String digestName;

        ThumbprintAlgorithm(String digestName) {
            this.digestName = digestName;
        }
    }

    /**
     * @return the digest of the DER encoded certificate as upper case hex pairs separated by colons, e.g.
     *         {@code 3A:0F:...}
     */
    public static String computeCertificateThumbprint(X509Certificate certificate, ThumbprintAlgorithm algorithm) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance(algorithm.digestName).digest(certificate.getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException("Cannot encode certificate.", e);
        }
        StringBuilder sb = new StringBuilder(digest.length * 3);
        for (byte b : digest) {
            // The colon goes before every pair but the first, so there is no trailing separator.
            if (sb.length() > 0) {
                sb.append(':');
            }
            // Masking with 0xff turns the signed byte into 0..255, so byte -1 prints as FF rather
            // than a sign-extended value.
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
