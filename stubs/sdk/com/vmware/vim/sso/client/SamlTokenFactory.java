/* Stand-in for the vSphere SSO client SDK's SamlTokenFactory (com.vmware.vim.sso.client): parses and validates SAML tokens. */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.security.cert.X509Certificate;

import org.w3c.dom.Element;

/**
 * Creates {@link SamlToken}s from their XML form, checking the signature
 * against the trusted certificates and the validity window with the given
 * clock tolerance.
 */
public interface SamlTokenFactory {

   SamlToken parseToken(String tokenXml, X509Certificate[] trustedRootCertificates, int clockToleranceSec)
      throws InvalidTokenException;

   SamlToken parseToken(Element tokenElement, X509Certificate[] trustedRootCertificates, int clockToleranceSec)
      throws InvalidTokenException;
}
