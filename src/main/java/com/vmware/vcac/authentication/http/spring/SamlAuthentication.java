/*
 * SAML-backed token authentication that also exposes the SAML subject name identifier.
 */
package com.vmware.vcac.authentication.http.spring;

import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SubjectNameId;

public interface SamlAuthentication extends TokenAuthentication<SamlToken> {
    SubjectNameId getSubjectNameId();
}
