/*
 * Part of the stand-in SSO server (test scope): builds the SAML 2.0 assertions its STS issues and signs them with an
 * enveloped XML signature (javax.xml.crypto.dsig). Tests use it to make assertions signed by another key or outside
 * their validity window.
 */
package com.vmware.vcac.stub.sso;

import com.vmware.vcac.platform.util.XmlUtil;
import com.vmware.vim.sso.client.SamlToken;

import java.io.StringWriter;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public final class SamlAssertion {

    private static final String UPN = "http://schemas.xmlsoap.org/claims/UPN";
    private static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

    private final String subject;
    private final List<String> groups;
    private final boolean solution;
    private final X509Certificate holder;
    private final List<String> delegates = new ArrayList<>();
    private boolean renewable;
    private boolean delegable;

    /**
     * @param subject  the subject, name@domain
     * @param groups   its groups, name@domain
     * @param solution whether the subject is a solution user
     * @param holder   the holder-of-key certificate, {@code null} for a bearer assertion
     */
    public SamlAssertion(String subject, List<String> groups, boolean solution, X509Certificate holder) {
        this.subject = subject;
        this.groups = groups;
        this.solution = solution;
        this.holder = holder;
    }

    /** An assertion for the subject of {@code token}, with its groups, delegation chain and flags. */
    static SamlAssertion of(SamlToken token, X509Certificate holder) {
        List<String> groups = new ArrayList<>();
        token.getGroupList().forEach(group -> groups.add(group.toString()));
        SamlAssertion assertion = new SamlAssertion(token.getSubject().toString(), groups, token.isSolution(), holder);
        token.getDelegationChain().forEach(delegate -> assertion.delegates.add(delegate.getSubject().toString()));
        return assertion.flags(token.isRenewable(), token.isDelegable());
    }

    /** Appends a delegate (name@domain) to the delegation chain. */
    SamlAssertion delegate(String delegate) {
        delegates.add(delegate);
        return this;
    }

    SamlAssertion flags(boolean renewable, boolean delegable) {
        this.renewable = renewable;
        this.delegable = delegable;
        return this;
    }

    /**
     * @param issuer the issuer, the tenant's metadata URL ({@link SsoStubServer#metadataUrl(String)})
     * @param signer the key that signs the assertion
     * @return the signed assertion's XML
     */
    public String sign(String issuer, Date notBefore, Date notOnOrAfter, PrivateKey signer) {
        String id = "_" + UUID.randomUUID();
        StringBuilder xml = new StringBuilder()
                .append("<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\"")
                .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ID=\"").append(id)
                .append("\" IssueInstant=\"").append(Instant.now()).append("\" Version=\"2.0\">")
                .append("<saml2:Issuer>").append(escape(issuer)).append("</saml2:Issuer><saml2:Subject>")
                .append(nameId(subject));
        if (holder == null) {
            xml.append("<saml2:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\"/>");
        } else {
            xml.append("<saml2:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:holder-of-key\">")
                    .append("<saml2:SubjectConfirmationData xsi:type=\"saml2:KeyInfoConfirmationDataType\">")
                    .append("<ds:KeyInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><ds:X509Data><ds:X509Certificate>")
                    .append(Base64.getEncoder().encodeToString(encoded(holder)))
                    .append("</ds:X509Certificate></ds:X509Data></ds:KeyInfo></saml2:SubjectConfirmationData>")
                    .append("</saml2:SubjectConfirmation>");
        }
        xml.append("</saml2:Subject><saml2:Conditions NotBefore=\"").append(notBefore.toInstant())
                .append("\" NotOnOrAfter=\"").append(notOnOrAfter.toInstant()).append("\">");
        if (!delegable) {
            xml.append("<saml2:ProxyRestriction Count=\"0\"/>");
        }
        if (renewable) {
            xml.append("<saml2:Condition xmlns:rsa=\"http://www.rsa.com/names/2009/12/std-ext/SAML2.0\"")
                    .append(" xsi:type=\"rsa:RenewRestrictionType\" Count=\"10\"/>");
        }
        if (!delegates.isEmpty()) {
            xml.append("<saml2:Condition xmlns:del=\"urn:oasis:names:tc:SAML:2.0:conditions:delegation\"")
                    .append(" xsi:type=\"del:DelegationRestrictionType\">");
            delegates.forEach(delegate -> xml.append("<del:Delegate>").append(nameId(delegate)).append("</del:Delegate>"));
            xml.append("</saml2:Condition>");
        }
        xml.append("</saml2:Conditions><saml2:AttributeStatement>")
                .append("<saml2:Attribute Name=\"http://rsa.com/schemas/attr-names/2009/01/GroupIdentity\">");
        groups.forEach(group -> xml.append("<saml2:AttributeValue>").append(escape(group)).append("</saml2:AttributeValue>"));
        xml.append("</saml2:Attribute><saml2:Attribute Name=\"http://vmware.com/schemas/attr-names/2011/07/isSolution\">")
                .append("<saml2:AttributeValue>").append(solution).append("</saml2:AttributeValue></saml2:Attribute>")
                .append("</saml2:AttributeStatement></saml2:Assertion>");
        return signed(xml.toString(), id, signer);
    }

    private static String signed(String xml, String id, PrivateKey signer) {
        try {
            Element assertion = XmlUtil.parseXml(xml);
            assertion.setIdAttributeNS(null, "ID", true);
            XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
            Reference reference = factory.newReference("#" + id, factory.newDigestMethod(DigestMethod.SHA256, null),
                    Arrays.asList(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                            factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
                    null, null);
            SignedInfo signedInfo = factory.newSignedInfo(
                    factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                    factory.newSignatureMethod(RSA_SHA256, null), Collections.singletonList(reference));
            // the signature follows the Issuer, as the SAML schema orders them
            factory.newXMLSignature(signedInfo, null)
                    .sign(new DOMSignContext(signer, assertion, assertion.getFirstChild().getNextSibling()));

            StringWriter out = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(assertion), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot sign the assertion", e);
        }
    }

    private static String nameId(String upn) {
        return "<saml2:NameID Format=\"" + UPN + "\">" + escape(upn) + "</saml2:NameID>";
    }

    private static byte[] encoded(X509Certificate certificate) {
        try {
            return certificate.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
