package com.vmware.vcac.platform.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A certificate with its private key: a key entry in a keystore file. The keystore is read when the entry is first
 * used; the entry is then kept.
 */
public class CertificateHandle {

    private final String keystorePath;
    private final char[] keystorePassword;
    private final String alias;
    private final char[] keyPassword;

    private volatile KeyStore.PrivateKeyEntry entry;

    /**
     * @param keystorePath     path of the keystore file (PKCS12 or JKS)
     * @param keystorePassword password of the keystore
     * @param alias            alias of the key entry
     * @param keyPassword      password of the key entry
     */
    public CertificateHandle(String keystorePath, String keystorePassword, String alias, String keyPassword) {
        this.keystorePath = keystorePath;
        this.keystorePassword = toChars(keystorePassword);
        this.alias = alias;
        this.keyPassword = toChars(keyPassword);
    }

    /**
     * @return whether the keystore file is there and holds a key entry under the alias
     * @throws IllegalStateException if the keystore file cannot be read (e.g. wrong password)
     */
    public boolean exists() {
        if (entry != null) {
            return true;
        }
        if (keystorePath == null || alias == null || !new File(keystorePath).isFile()) {
            return false;
        }
        try {
            return loadKeyStore().isKeyEntry(alias);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot read keystore " + keystorePath, e);
        }
    }

    public X509Certificate getCertificate() {
        return (X509Certificate) getEntry().getCertificate();
    }

    public PrivateKey getPrivateKey() {
        return getEntry().getPrivateKey();
    }

    private KeyStore.PrivateKeyEntry getEntry() {
        if (entry == null) {
            try {
                KeyStore.Entry found = loadKeyStore().getEntry(alias, new KeyStore.PasswordProtection(keyPassword));
                if (!(found instanceof KeyStore.PrivateKeyEntry)) {
                    throw new IllegalStateException("No key entry '" + alias + "' in keystore " + keystorePath);
                }
                entry = (KeyStore.PrivateKeyEntry) found;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Cannot read key entry '" + alias + "' of keystore " + keystorePath, e);
            }
        }
        return entry;
    }

    private KeyStore loadKeyStore() throws GeneralSecurityException {
        if (keystorePath == null) {
            throw new IllegalStateException("No keystore configured.");
        }
        try (InputStream in = new FileInputStream(keystorePath)) {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, keystorePassword);
            return keyStore;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read keystore " + keystorePath, e);
        }
    }

    private static char[] toChars(String password) {
        return password != null ? password.toCharArray() : null;
    }
}
