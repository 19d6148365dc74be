/* Stand-in for the vSphere SSO HTTP SDK's Request (com.vmware.vim.sso.http): the parts of an HTTP request that get signed. */
package com.vmware.vim.sso.http;

import java.io.InputStream;

/**
 * An HTTP request as seen by the request signer and verifier.
 */
public interface Request {

   /**
    * HTTP request methods.
    */
   enum Method {
      GET, HEAD, POST, PUT, DELETE, OPTIONS, TRACE, PATCH
   }

   Method method();

   String requestURI();

   String hostName();

   int port();

   /**
    * @return the request body, may be {@code null} for an empty body
    */
   InputStream payload();
}
