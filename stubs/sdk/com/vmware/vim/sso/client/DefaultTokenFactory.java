/* Stand-in for the vSphere SSO client SDK's DefaultTokenFactory (com.vmware.vim.sso.client): the SamlTokenFactory implementation. */
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.client.exception.InvalidTokenException;
import com.vmware.vim.sso.client.exception.MalformedTokenException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Default {@link SamlTokenFactory}: parses with a secure parser, checks the
 * enveloped signature against the trusted certificates and the validity window
 * with the clock tolerance.
 */
public class DefaultTokenFactory implements SamlTokenFactory {

   private static final XmlParserFactory PARSERS = XmlParserFactory.Factory.createSecureXmlParserFactory();

   @Override
   public SamlToken parseToken(String tokenXml, X509Certificate[] trustedRootCertificates, int clockToleranceSec)
      throws InvalidTokenException {
      Element assertion;
      try {
         DocumentBuilder builder = PARSERS.newDocumentBuilder();
         builder.setErrorHandler(new DefaultHandler());
         assertion = builder.parse(new InputSource(new StringReader(tokenXml))).getDocumentElement();
      } catch (SAXException | IOException | RuntimeException e) {
         throw new MalformedTokenException("The token is not well-formed XML", e);
      } catch (ParserConfigurationException e) {
         throw new IllegalStateException("No secure XML parser available", e);
      }
      if (!isAssertion(assertion)) {
         throw new MalformedTokenException("The token is not a SAML 2.0 assertion: " + assertion.getNodeName());
      }
      checkSignature(assertion, trustedRootCertificates);
      SamlToken token = new SamlTokenImpl(assertion, tokenXml);
      long now = System.currentTimeMillis();
      long tolerance = clockToleranceSec * 1000L;
      if (now + tolerance < token.getStartTime().getTime() || now - tolerance >= token.getExpirationTime().getTime()) {
         throw new InvalidTokenException("The token is valid only from " + token.getStartTime() + " until "
            + token.getExpirationTime());
      }
      return token;
   }

   /**
    * @param tokenElement the assertion, or an element that contains it
    */
   @Override
   public SamlToken parseToken(Element tokenElement, X509Certificate[] trustedRootCertificates, int clockToleranceSec)
      throws InvalidTokenException {
      Node assertion = isAssertion(tokenElement) ? tokenElement
         : tokenElement.getElementsByTagNameNS(SamlTokenImpl.SAML_NS, "Assertion").item(0);
      if (assertion == null) {
         throw new MalformedTokenException("No SAML 2.0 assertion in " + tokenElement.getNodeName());
      }
      StringWriter xml = new StringWriter();
      try {
         Transformer transformer = TransformerFactory.newInstance().newTransformer();
         transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
         transformer.transform(new DOMSource(assertion), new StreamResult(xml));
      } catch (TransformerException e) {
         throw new MalformedTokenException("The assertion cannot be written as XML", e);
      }
      return parseToken(xml.toString(), trustedRootCertificates, clockToleranceSec);
   }

   private static boolean isAssertion(Element element) {
      return SamlTokenImpl.SAML_NS.equals(element.getNamespaceURI()) && "Assertion".equals(element.getLocalName());
   }

   /**
    * Accepts the assertion if its own signature, over the assertion alone, is valid with the key of one of the
    * trusted certificates.
    */
   private static void checkSignature(Element assertion, X509Certificate[] trustedRootCertificates)
      throws InvalidTokenException {
      assertion.setIdAttributeNS(null, "ID", true);
      NodeList signatures = assertion.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
      if (signatures.getLength() != 1 || signatures.item(0).getParentNode() != assertion) {
         throw new InvalidTokenException("The assertion does not carry exactly one signature of its own");
      }
      XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
      try {
         for (X509Certificate trusted : trustedRootCertificates) {
            DOMValidateContext context = new DOMValidateContext(trusted.getPublicKey(), signatures.item(0));
            XMLSignature signature = factory.unmarshalXMLSignature(context);
            List<?> references = signature.getSignedInfo().getReferences();
            if (references.size() == 1
               && ("#" + assertion.getAttribute("ID")).equals(((Reference) references.get(0)).getURI())
               && signature.validate(context)) {
               return;
            }
         }
      } catch (MarshalException | XMLSignatureException e) {
         throw new InvalidTokenException("The assertion's signature cannot be checked", e);
      }
      throw new InvalidTokenException("The assertion is not signed by a trusted certificate");
   }
}
