/*
 * Reads parts of a SAML 2.0 IdP metadata descriptor out of already parsed DOM elements: the
 * signing certificate, the NameID formats, the single sign-on and single logout endpoints, and an
 * entity's validUntil expiry. Each public method works on its own, so callers take only what they
 * need. The list methods return null, not an empty list, when nothing is found, and bad input
 * surfaces as IllegalArgumentException. The certificate lookup walks KeyDescriptor, then KeyInfo,
 * then X509Data, then X509Certificate, and the last step is done by a private Base64 and X.509
 * decoder.
 */
package com.vmware.vcac.platform.security.support;

import com.vmware.identity.websso.client.SingleLogoutService;
import com.vmware.identity.websso.client.SingleSignOnService;
import com.vmware.vcac.platform.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.crypto.dsig.XMLSignature;

import org.apache.commons.codec.binary.Base64;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MetadataParseUtil {

    private static final String METADATA_NS = "urn:oasis:names:tc:SAML:2.0:metadata";

    /**
     * Returns the first certificate of the first KeyDescriptor that can be used for signing. When
     * require is true a missing certificate throws; when it is false each "not found" branch
     * returns null. getElementsByTagNameNS searches all descendants, so a KeyDescriptor nested
     * anywhere under ssoElement counts, not only a direct child.
     */
    public static X509Certificate parseCertificate(Element ssoElement,
            boolean require) {

        NodeList keyDescriptorList = ssoElement.getElementsByTagNameNS(
                METADATA_NS, "KeyDescriptor");

        // check if KeyDescriptor is present and if marked as signing
        if (keyDescriptorList.getLength() == 0) {
            if (require) {
                throw new IllegalArgumentException(
                        "Signing certificate required, but not found: no KeyDescriptor element.");
            } else {
                return null;
            }
        }
        // the first KeyDescriptor for signing; one without "use" is for signing and encryption
        Element keyDescriptorEle = null;
        // The loop ends at the first match because keyDescriptorEle is then non-null. For example,
        // use="encryption" followed by an element with no use attribute picks the second element.
        // getAttribute returns an empty string for a missing attribute, which the isEmpty test
        // catches.
        for (int i = 0; i < keyDescriptorList.getLength() && keyDescriptorEle == null; i++) {
            Element candidate = (Element) keyDescriptorList.item(i);
            String attValue = candidate.getAttribute("use");
            if (attValue.isEmpty() || attValue.equals("signing")) {
                keyDescriptorEle = candidate;
            }
        }
        if (keyDescriptorEle == null) {
            if (require) {
                throw new IllegalArgumentException(
                        "Signing certificate required, but not found: KeyDescriptor element is not marked as signing.");
            } else {
                return null;
            }
        }

        // looking for KeyInfo element
        NodeList keyInfoList = keyDescriptorEle
                .getElementsByTagNameNS(XMLSignature.XMLNS, "KeyInfo");

        Element keyInfoEle = (Element) keyInfoList.item(0);

        // List of certificates
        List<X509Certificate> certificates;
        try {
            // A KeyDescriptor without KeyInfo leaves certificates null, and the "not found" branch
            // below reports it rather than a separate error.
            certificates = keyInfoEle == null ? null : parseKeyInfoElement(keyInfoEle);
        } catch (CertificateException e) {
            // Certificate bytes that cannot be parsed throw here even when require is false; only
            // a missing certificate is tolerated.
            throw new IllegalArgumentException(
                    "Certificate in the metadata is not valid X.509 Certificate");
        }

        if (certificates == null || certificates.size() == 0) {
            if (require) {
                throw new IllegalArgumentException(
                        "Signing certificate expected, but not found: no X509Data found in the KeyInfo element.");
            } else {
                return null;
            }
        }
        return certificates.iterator().next();
    }

    /**
     * Collects the text of every NameIDFormat under the descriptor in document order, or returns
     * null when there are none.
     */
    public static List<String> parseNameIdFormats(Element idpSsoEle) {
        NodeList nodes = idpSsoEle.getElementsByTagNameNS(METADATA_NS, "NameIDFormat");
        if (nodes.getLength() == 0) {
            return null;
        }
        List<String> nameIdFormats = new ArrayList<String>();
        for (int i = 0; i < nodes.getLength(); ++i) {
            nameIdFormats.add(nodes.item(i).getTextContent());
        }
        if (nameIdFormats.size() == 0) {
            return null;
        }
        return nameIdFormats;
    }

    /**
     * Builds one service for each SingleSignOnService element from its Location and Binding
     * attributes. No element is skipped, and a missing attribute becomes an empty string rather
     * than null.
     */
    public static List<SingleSignOnService> parseSsoServices(Element idpSsoEle) {
        NodeList nodes = idpSsoEle.getElementsByTagNameNS(METADATA_NS, "SingleSignOnService");
        if (nodes.getLength() == 0) {
            return null;
        }
        List<SingleSignOnService> ssoServices = new ArrayList<SingleSignOnService>();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Element ele = (Element) nodes.item(i);
            ssoServices.add(new SingleSignOnService(ele
                    .getAttribute("Location"), ele.getAttribute("Binding")));
        }
        if (ssoServices.size() == 0) {
            return null;
        }
        return ssoServices;
    }

    /**
     * Works like the sign-on parser but for SingleLogoutService elements, so callers get null, not
     * an empty list, when the descriptor declares no logout endpoint.
     */
    public static List<SingleLogoutService> parseSloServices(Element idpSsoEle) {
        NodeList nodes = idpSsoEle.getElementsByTagNameNS(METADATA_NS, "SingleLogoutService");
        if (nodes.getLength() == 0) {
            return null;
        }
        List<SingleLogoutService> sloServices = new ArrayList<SingleLogoutService>();
        for (int i = 0; i < nodes.getLength(); ++i) {
            Element ele = (Element) nodes.item(i);
            sloServices
                    .add(new SingleLogoutService((ele.getAttribute("Location")),
                            ele.getAttribute("Binding")));
        }
        if (sloServices.size() == 0) {
            return null;
        }
        return sloServices;
    }

    /**
     * An absent or empty validUntil means the document never expires. Otherwise the value must
     * parse as an ISO date-time that carries an offset or Z, and a value that cannot be parsed
     * throws instead of counting as expired.
     */
    public static boolean isExpired(Element entityEle) {

        String expDateStr = entityEle.getAttribute("validUntil");
        if (StringUtil.isNullOrEmpty(expDateStr)) {
            return false;
        }
        // Validity of the document is stored in UTC/GMT time
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Calendar cal = Calendar.getInstance(timeZone);
        Date curDate = cal.getTime();
        Date expDate;
        try {
            // xs:dateTime with its time zone, fractional seconds allowed
            expDate = Date.from(OffsetDateTime.parse(expDateStr).toInstant());
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException(
                    "Invalid date found in the Valid Until attribute");
        }

        // Only a time strictly before now counts as expired, so a validUntil equal to the current
        // instant is still accepted.
        if (expDate.before(curDate)) {
            return true;
        }

        return false;
    }

    /**
     * Decodes the X509Certificate entries under the first X509Data of a KeyInfo into certificates,
     * and returns null when either element is absent. A decoding failure propagates as
     * CertificateException for parseCertificate to wrap.
     */
    private static List<X509Certificate> parseKeyInfoElement(Element keyInfoEle)
            throws CertificateException {
        NodeList nodes = keyInfoEle.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Data");
        if (nodes.getLength() == 0) {
            return null;
        }

        Element x509DataEle = (Element) nodes.item(0);
        NodeList certList = x509DataEle
                .getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
        if (certList.getLength() == 0) {
            return null;
        }

        List<X509Certificate> certificates = new ArrayList<X509Certificate>();

        for (int i = 0; i < certList.getLength(); i++) {
            Element x509Ele = (Element) certList.item(0);
            if (null != x509Ele) {
                // Get the base64 encoded certificate and decode to create
                // certificate.
                byte[] certDecoded = Base64.decodeBase64(x509Ele
                        .getTextContent().getBytes());
                // Create the certificate.
                final CertificateFactory cf = CertificateFactory
                        .getInstance("X.509");
                final X509Certificate c = (X509Certificate) cf
                        .generateCertificate(new ByteArrayInputStream(
                                certDecoded));
                certificates.add(c);
            }
        }

        if (certificates.size() == 0) {
            return null;
        }
        return certificates;
    }

}
