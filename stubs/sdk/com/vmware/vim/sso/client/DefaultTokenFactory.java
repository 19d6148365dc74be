/* Stand-in for the vSphere SSO client SDK's DefaultTokenFactory (com.vmware.vim.sso.client): the SamlTokenFactory implementation. */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.InvalidTokenException;

import java.security.cert.X509Certificate;

import org.w3c.dom.Element;

/**
 * Default {@link SamlTokenFactory}.
 */
public class DefaultTokenFactory implements SamlTokenFactory {

   @Override
   public SamlToken parseToken(String tokenXml, X509Certificate[] trustedRootCertificates, int clockToleranceSec)
      throws InvalidTokenException {
      throw new UnsupportedOperationException("SAML token parsing is not implemented yet");
   }

   @Override
   public SamlToken parseToken(Element tokenElement, X509Certificate[] trustedRootCertificates, int clockToleranceSec)
      throws InvalidTokenException {
      throw new UnsupportedOperationException("SAML token parsing is not implemented yet");
   }
}
