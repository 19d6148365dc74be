/* Stand-in for the WebSSO client library's WebssoClientException (com.vmware.identity.websso.client). */
package com.vmware.identity.websso.client;

/**
 * The WebSSO client could not complete an operation.
 */
public class WebssoClientException extends Exception {

   public WebssoClientException() {
   }

   public WebssoClientException(String message) {
      super(message);
   }

   public WebssoClientException(String message, Throwable cause) {
      super(message, cause);
   }
}
