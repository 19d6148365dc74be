/* Stand-in for the vSphere SSO client SDK's XmlParserFactory (com.vmware.vim.sso.client): hands out safely configured XML parsers. */
package com.vmware.vim.sso.client;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Creates XML parsers.
 */
public interface XmlParserFactory {

   DocumentBuilder newDocumentBuilder() throws ParserConfigurationException;

   /**
    * Creates {@link XmlParserFactory} instances.
    */
   final class Factory {

      private Factory() {
      }

      /**
       * @return a factory of namespace-aware parsers that refuse DTDs and never
       *         resolve external entities; safe to share between threads
       */
      public static XmlParserFactory createSecureXmlParserFactory() {
         return () -> {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder();
         };
      }
   }
}
