/*
 * Pulls a tenant name out of a SAML token carried in the request's Authorization headers.
 * identifyTenant ignores requests with no headers or whose first header does not start with
 * "SIGN", decodes the headers into token XML and hands it to resolveTenant. resolveTenant parses
 * the XML, reads the assertion's Issuer text through a per-thread compiled XPath, and returns the
 * issuer path segment after the SAML2 metadata prefix. Parse, XPath and URI errors caught in
 * resolveTenant are logged and turn into null, so callers see "no tenant" rather than an
 * exception.
 */
package com.vmware.vcac.authentication.http.tenancy;

import com.vmware.vcac.authentication.http.RequestUtils;
import com.vmware.vcac.platform.security.support.WebssoUrlConstants;
import com.vmware.vcac.platform.util.ArrayUtil;
import com.vmware.vim.sso.client.XmlParserFactory;
import com.vmware.vim.sso.http.impl.InternalSamlDecoder;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A strategy which attempts to read the tenancy info from the Issuer field of the saml
 * token. It assumes the tenant parameter is contained as an Issuer URL pattern of:
 * http://host.domain/websso/SAML2/Metadata/<tenant>.
 */
public class SamlTenantIdentificationStrategy implements TenantIdentificationStrategy {

    private final static Logger logger = LoggerFactory.getLogger(SamlTenantIdentificationStrategy.class);

    /**
     * One factory serves all instances and threads; each resolveTenant call asks it for a fresh
     * DocumentBuilder.
     */
    private final static XmlParserFactory xmlParserFactory = XmlParserFactory.Factory.createSecureXmlParserFactory();

    /**
     * A compiled XPathExpression is not safe to share between threads, so each thread compiles its
     * own lazily on its first get().
     */
    private final ThreadLocal<XPathExpression> issuerXPathExpression = new ThreadLocal<XPathExpression>() {
        @Override
        protected XPathExpression initialValue() {
            return newXPathExpression();
        }
    };

    @Override
    public String identifyTenant(HttpServletRequest request) {
        String[] headers = RequestUtils.getAuthorizationHeaders(request);
        if (ArrayUtil.isNullOrEmpty(headers)) {
            return null;
        }

        // Only the first header's scheme is checked, but all headers are passed to the decoder.
        if (!headers[0].startsWith("SIGN")) {
            // we do not want to deal with any Authorization scheme differnt than a Saml one
            return null;
        }

        String token = InternalSamlDecoder.decode(headers);
        try {
            return resolveTenant(token);
        } finally {
            // Removing in finally means no expression stays bound to pooled request threads; the
            // next call on this thread recompiles it.
            issuerXPathExpression.remove();
        }
    }

    protected String resolveTenant(String xmlToken) {
        NodeList nodes = null;

        try {
            DocumentBuilder domBuilder = createDocumentBuilder();
            Document doc = domBuilder.parse(new InputSource(new StringReader(xmlToken)));
            // The path selects text nodes, so item(0) is the Issuer's first text child; item
            // returns null when nothing matched.
            nodes = (NodeList)issuerXPathExpression.get().evaluate(doc, XPathConstants.NODESET);
            if (nodes == null || nodes.item(0) == null) {
                logger.error("Error: no Issuer information inside Saml token");
                return null;
            }

            String issuerId = nodes.item(0).getNodeValue();
            if (null == issuerId) {
                logger.error("Error: no Issuer information inside Saml token, empty node value.");
                return null;
            }

            // Malformed issuer text makes URI.create throw IllegalArgumentException, handled
            // below; an opaque URI such as "urn:x" has a null path.
            URI uri = URI.create(issuerId);
            String path = uri.getPath();
            if (null == path) {
                logger.error("Error: invalid Issuer information inside Saml token, missing tenant path.");
                return null;
            }

            int idx =path.indexOf(WebssoUrlConstants.URI_SAML2_METADATA);
            // The tenant starts one character past the prefix, skipping the separator without
            // checking it. With path "/a" + prefix + "/t1", idx is 2 and the substring from 2 +
            // prefix length + 1 is "t1". A path ending exactly at the prefix gives tenantIdx =
            // length + 1 and is rejected; a path ending in prefix + "/" yields an empty string.
            int tenantIdx = idx+WebssoUrlConstants.URI_SAML2_METADATA.length()+1;
            if (idx == -1 || tenantIdx > path.length()) {
                logger.error("Error: invalid Issuer information inside Saml token, missing tenant path.");
                return null;
            }
            // Everything after the separator is returned, including any further slashes.
            String tenant = path.substring(tenantIdx);

            return tenant;
        } catch (XPathExpressionException e) {
            logger.error("Wrong xpath expression", e);
        } catch (DOMException e) {
            logger.error("Error parsing Saml token", e);
        } catch (SAXException e) {
            logger.error("Error parsing Saml token", e);
        } catch (IOException e) {
            logger.error("Error retrieving tenant from Saml token", e);
        } catch (ParserConfigurationException e) {
            logger.error("Could not create document placeholder for DOMResult: " + e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            logger.error("Error: invalid Issuer information inside Saml token, not a URI.", e);
        }

        // Reached only after one of the caught exceptions has been logged.
        return null;
    }

    private DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
        return xmlParserFactory.newDocumentBuilder();
    }

    private XPathExpression newXPathExpression() {
        try {
            XPathFactory xpathFactory = XPathFactory.newInstance();
            XPath xpath = xpathFactory.newXPath();
            Map<String, String> namespaceMap = new HashMap<String, String>();
            namespaceMap.put("saml2", "urn:oasis:names:tc:SAML:2.0:assertion");
            namespaceMap.put("ds", "http://www.w3.org/2000/09/xmldsig#");
            // The saml2 prefix in the compiled path is resolved through getNamespaceURI; reverse
            // lookups simply return null.
            NamespaceContext namespaceCtx =
                    new NamespaceContext() {
                        @Override
                        public String getNamespaceURI(String prefix) {
                            return namespaceMap.get(prefix);
                        }

                        @Override
                        public String getPrefix(String namespaceURI) {
                            return null;
                        }

                        @Override
                        public Iterator<?> getPrefixes(String namespaceURI) {
                            return null;
                        }
                    };
            xpath.setNamespaceContext(namespaceCtx);

            return xpath.compile("/saml2:Assertion/saml2:Issuer/text()");
        } catch (Exception e) {
            // This surfaces from issuerXPathExpression.get() inside resolveTenant, where
            // IllegalStateException is not among the caught types, so it propagates to the caller.
            throw new IllegalStateException("Error setting up XML context.", e);
        }
    }
}
