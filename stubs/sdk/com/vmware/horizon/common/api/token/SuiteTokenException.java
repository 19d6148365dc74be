/* Stand-in for the Horizon common API's SuiteTokenException (com.vmware.horizon.common.api.token): a JWT is not a usable suite token. */
package com.vmware.horizon.common.api.token;

/**
 * A JSON Web Token could not be decoded into a suite token.
 */
public class SuiteTokenException extends Exception {

   public SuiteTokenException(String message) {
      super(message);
   }

   public SuiteTokenException(String message, Throwable cause) {
      super(message, cause);
   }
}
