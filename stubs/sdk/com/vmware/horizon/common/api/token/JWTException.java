/* Stand-in for the Horizon common API's JWTException (com.vmware.horizon.common.api.token): a text is not a JWT. */
package com.vmware.horizon.common.api.token;

/**
 * A text is not a well-formed JSON Web Token.
 */
public class JWTException extends Exception {

   public JWTException(String message) {
      super(message);
   }

   public JWTException(String message, Throwable cause) {
      super(message, cause);
   }
}
