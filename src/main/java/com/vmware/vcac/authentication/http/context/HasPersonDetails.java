/*
 * Lets an Authentication supply the PersonDetail stored in a built context.
 */
package com.vmware.vcac.authentication.http.context;

import com.vmware.vcac.authentication.context.PersonDetail;

public interface HasPersonDetails {
  PersonDetail getPersonDetails();
}
