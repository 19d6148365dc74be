/* Stand-in for the vSphere SSO client SDK's SamlToken implementation (com.vmware.vim.sso.client): reads a SAML 2.0 assertion. */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.exception.MalformedTokenException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A SAML token read from an assertion whose signature was already checked:
 * subject NameID, holder-of-key certificate, validity window, conditions
 * (renew and proxy restrictions, delegates) and the group and solution attributes.
 */
final class SamlTokenImpl implements SamlToken {

   static final String SAML_NS = "urn:oasis:names:tc:SAML:2.0:assertion";
   private static final String DELEGATION_NS = "urn:oasis:names:tc:SAML:2.0:conditions:delegation";
   private static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
   private static final String HOLDER_OF_KEY = "urn:oasis:names:tc:SAML:2.0:cm:holder-of-key";
   private static final String GROUPS = "http://rsa.com/schemas/attr-names/2009/01/GroupIdentity";
   private static final String IS_SOLUTION = "http://vmware.com/schemas/attr-names/2011/07/isSolution";

   private final String _xml;
   private final String _id;
   private final SubjectNameId _nameId;
   private final PrincipalId _subject;
   private final X509Certificate _confirmationCertificate;
   private final Date _startTime;
   private final Date _expirationTime;
   private final List<PrincipalId> _groups = new ArrayList<>();
   private final List<TokenDelegate> _delegationChain = new ArrayList<>();
   private boolean _solution;
   private boolean _renewable;
   private final boolean _delegable;

   /**
    * @param assertion the assertion element
    * @param xml       the assertion's XML, as it was signed
    */
   SamlTokenImpl(Element assertion, String xml) throws MalformedTokenException {
      try {
         _xml = xml;
         _id = assertion.getAttribute("ID");
         Element subject = child(assertion, "Subject");
         Element nameId = child(subject, "NameID");
         _nameId = new SubjectNameId(nameId.getTextContent(), nameId.getAttribute("Format"));
         _subject = principal(_nameId.getValue());
         Element confirmation = child(subject, "SubjectConfirmation");
         _confirmationCertificate = HOLDER_OF_KEY.equals(confirmation.getAttribute("Method"))
            ? certificate(confirmation.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0))
            : null;

         Element conditions = child(assertion, "Conditions");
         _startTime = date(conditions.getAttribute("NotBefore"));
         _expirationTime = date(conditions.getAttribute("NotOnOrAfter"));
         _delegable = conditions.getElementsByTagNameNS(SAML_NS, "ProxyRestriction").getLength() == 0;
         NodeList restrictions = conditions.getElementsByTagNameNS(SAML_NS, "Condition");
         for (int i = 0; i < restrictions.getLength(); i++) {
            _renewable |= ((Element) restrictions.item(i)).getAttributeNS(XSI_NS, "type").endsWith(":RenewRestrictionType");
         }
         NodeList delegates = conditions.getElementsByTagNameNS(DELEGATION_NS, "Delegate");
         for (int i = 0; i < delegates.getLength(); i++) {
            PrincipalId delegate = principal(child((Element) delegates.item(i), "NameID").getTextContent());
            _delegationChain.add(() -> delegate);
         }

         NodeList attributes = assertion.getElementsByTagNameNS(SAML_NS, "Attribute");
         for (int i = 0; i < attributes.getLength(); i++) {
            Element attribute = (Element) attributes.item(i);
            NodeList values = attribute.getElementsByTagNameNS(SAML_NS, "AttributeValue");
            for (int j = 0; j < values.getLength(); j++) {
               String value = values.item(j).getTextContent();
               if (GROUPS.equals(attribute.getAttribute("Name"))) {
                  _groups.add(principal(value));
               } else if (IS_SOLUTION.equals(attribute.getAttribute("Name"))) {
                  _solution = Boolean.parseBoolean(value);
               }
            }
         }
      } catch (RuntimeException | CertificateException e) {
         throw new MalformedTokenException("The assertion lacks or garbles a part a SAML token has", e);
      }
   }

   /**
    * @return the first child element of {@code parent} in the SAML namespace with that name
    */
   private static Element child(Element parent, String name) {
      for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
         if (node instanceof Element && SAML_NS.equals(node.getNamespaceURI()) && name.equals(node.getLocalName())) {
            return (Element) node;
         }
      }
      throw new IllegalArgumentException("No " + name + " in " + parent.getLocalName());
   }

   private static PrincipalId principal(String upn) {
      int at = upn.lastIndexOf('@');
      if (at < 0) {
         throw new IllegalArgumentException("Not name@domain: " + upn);
      }
      return new PrincipalId(upn.substring(0, at), upn.substring(at + 1));
   }

   private static Date date(String text) {
      return new Date(Instant.parse(text).toEpochMilli());
   }

   private static X509Certificate certificate(Node node) throws CertificateException {
      byte[] encoded = Base64.getMimeDecoder().decode(node.getTextContent());
      return (X509Certificate) CertificateFactory.getInstance("X.509")
         .generateCertificate(new ByteArrayInputStream(encoded));
   }

   @Override
   public String getId() {
      return _id;
   }

   @Override
   public PrincipalId getSubject() {
      return _subject;
   }

   @Override
   public SubjectNameId getSubjectNameId() {
      return _nameId;
   }

   @Override
   public ConfirmationType getConfirmationType() {
      return _confirmationCertificate != null ? ConfirmationType.HOLDER_OF_KEY : ConfirmationType.BEARER;
   }

   @Override
   public X509Certificate getConfirmationCertificate() {
      return _confirmationCertificate;
   }

   @Override
   public Date getStartTime() {
      return new Date(_startTime.getTime());
   }

   @Override
   public Date getExpirationTime() {
      return new Date(_expirationTime.getTime());
   }

   @Override
   public List<PrincipalId> getGroupList() {
      return Collections.unmodifiableList(_groups);
   }

   @Override
   public List<TokenDelegate> getDelegationChain() {
      return Collections.unmodifiableList(_delegationChain);
   }

   @Override
   public boolean isSolution() {
      return _solution;
   }

   @Override
   public boolean isRenewable() {
      return _renewable;
   }

   @Override
   public boolean isDelegable() {
      return _delegable;
   }

   @Override
   public String toXml() {
      return _xml;
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof SamlToken && _id.equals(((SamlToken) obj).getId());
   }

   @Override
   public int hashCode() {
      return _id.hashCode();
   }

   @Override
   public String toString() {
      return "SamlToken " + _id + " of " + _subject;
   }
}
