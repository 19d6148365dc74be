/*
 * Pins TLS trust to a single certificate: client and server checks pass only when the first
 * certificate of the presented chain equals the given one. The rest of the chain and authType are
 * ignored.
 */
package com.vmware.vcac.platform.security;

import com.vmware.vcac.platform.util.Assert;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts exactly one certificate: a peer is trusted only if it presents that certificate.
 */
public class CertificateTrustManager implements X509TrustManager {

    private final X509Certificate trustedCertificate;

    public CertificateTrustManager(X509Certificate trustedCertificate) {
        // Rejecting null here means checkTrusted never compares against null.
        Assert.notNull(trustedCertificate, "The trusted certificate is mandatory.");
        this.trustedCertificate = trustedCertificate;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[] { trustedCertificate };
    }

    private void checkTrusted(X509Certificate[] chain) throws CertificateException {
        // Only chain[0], the peer's own certificate, is compared, by its encoded form, so a
        // reissued certificate with the same subject fails; null or empty chains fail too.
        if (chain == null || chain.length == 0 || !trustedCertificate.equals(chain[0])) {
            throw new CertificateException("The peer certificate is not the trusted one ("
                    + trustedCertificate.getSubjectX500Principal() + ").");
        }
    }
}
