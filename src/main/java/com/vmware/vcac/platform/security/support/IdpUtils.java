package com.vmware.vcac.platform.security.support;

import com.vmware.identity.websso.client.IDPConfiguration;
import com.vmware.identity.websso.client.SingleLogoutService;
import com.vmware.identity.websso.client.SingleSignOnService;
import com.vmware.vcac.platform.util.XmlUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IdpUtils {

    private static final Logger logger = LoggerFactory
            .getLogger(IdpUtils.class);

    /**
     * Fetches the Metadata from SSO server and retrieves the IDP configuration.
     * 
     * @param webSsoHost
     *            SSO host, optionally with port
     * @param tenantUrl
     *            tenant appended to the metadata path, also used as the alias
     * @param webssoTemplate
     *            template used to fetch the metadata document
     * @return IDPConfiguration object.
     */
    public static IDPConfiguration getIdPConfiguration(String webSsoHost,
            String tenantUrl, RestTemplate webssoTemplate) {
        try {
            URI uri = new URI("https://" + webSsoHost + WebssoUrlConstants.URI_SAML2_METADATA + "/"
                    + tenantUrl);
            logger.debug("Retrieving IdP configuration from {}", uri);
            ResponseEntity<String> result = webssoTemplate.getForEntity(uri,
                    String.class);
            // The tenant also becomes the alias of the returned configuration.
            return getIdPConfigurationFromMetadata(tenantUrl, result.getBody());
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(
                    "Invalid SSO host or tenant URL.", e);
        }
    }

    /**
     * Extract the IdP details from the IdP Metadata document.
     * 
     * @param alias
     *            Alias or the identifier for the IdP
     * @param metadata
     *            Metadata document.
     * @return IDPConfiguration object.
     */
    public static IDPConfiguration getIdPConfigurationFromMetadata(
            String alias, String metadata) {
        Element doc;
        try {
            // Callers see only IllegalArgumentException for any IOException from parsing, and the
            // cause is not attached.
            doc = XmlUtil.parseXml(metadata);
        } catch (IOException e) {
            throw new IllegalArgumentException(
                    "IdP metadata is not valid XML.");
        }
        IDPConfiguration retval = getIdPConfigurationFromMetadataDocument(doc);
        // The alias comes from the caller, not from the metadata document.
        retval.setAlias(alias);
        return retval;
    }

    /**
     * Parse the IdP metadata document and extract details.
     * 
     * @param rootElement
     *            Root element of the IdP metadata, either the EntityDescriptor
     *            itself or an element containing it
     * @return IDPConfiguration object
     */
    private static IDPConfiguration getIdPConfigurationFromMetadataDocument(
            Element rootElement) {
        // getElementsByTagNameNS searches descendants only, so an EntityDescriptor that is itself
        // the root is not found here; the check below covers that case. If the root holds several
        // descriptors, only the first in document order is used.
        NodeList entNodes = rootElement.getElementsByTagNameNS(
                "urn:oasis:names:tc:SAML:2.0:metadata", "EntityDescriptor");
        Element entityElement = (Element) entNodes.item(0);

        // This fallback matches on the local name only and does not check the namespace.
        if (null == entityElement
                && "EntityDescriptor".equals(rootElement.getLocalName())) {
            entityElement = rootElement;
        }

        if (null == entityElement) {
            throw new IllegalArgumentException(
                    "Cannot find Entity descriptor in the metadata document.");
        }

        // A past validUntil rejects the whole document; a missing validUntil never does.
        if (MetadataParseUtil.isExpired(entityElement)) {
            throw new IllegalArgumentException("Document has expired!");
        }

        return importIdPEntity(entityElement);

    }

    private static IDPConfiguration importIdPEntity(Element entity) {

        // entityID is "" when the attribute is absent, and that value is not rejected.
        String entityID = entity.getAttribute("entityID");

        // Extract the IDPSSODescriptor
        NodeList idpList = entity.getElementsByTagNameNS(
                "urn:oasis:names:tc:SAML:2.0:metadata", "IDPSSODescriptor");

        if (idpList.getLength() == 0) {
            throw new IllegalArgumentException(
                    "Cannot find IdP descriptor in the metadata document.");
        }

        // Only the first IDPSSODescriptor is imported.
        Element idpSSOEle = (Element) idpList.item(0);

        return importIdPSsoDescriptor(idpSSOEle, entityID);
    }

    private static IDPConfiguration importIdPSsoDescriptor(Element idpSsoEle,
            String entityID) {

        // require is true, so metadata without a usable signing certificate fails here rather than
        // producing a configuration without one.
        X509Certificate certificate = MetadataParseUtil.parseCertificate(
                idpSsoEle, true);

        List<String> nameIDFormats = MetadataParseUtil
                .parseNameIdFormats(idpSsoEle);
        List<SingleSignOnService> ssoServices = MetadataParseUtil
                .parseSsoServices(idpSsoEle);
        List<SingleLogoutService> sloServices = MetadataParseUtil
                .parseSloServices(idpSsoEle);

        // The entity ID fills both of the first two constructor arguments. The name ID format and
        // service lists may be null when the descriptor lists none.
        return new IDPConfiguration(entityID, entityID,
                certificate, nameIDFormats, ssoServices, sloServices);
    }

}
