package com.vmware.vcac.platform.util;

import com.vmware.vim.sso.client.XmlParserFactory;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML helpers.
 */
public final class XmlUtil {

    private static final XmlParserFactory PARSER_FACTORY = XmlParserFactory.Factory.createSecureXmlParserFactory();

    private XmlUtil() {
    }

    /**
     * Parses an XML document with a namespace aware parser that refuses DTDs and does not resolve external entities.
     *
     * @return the document element
     * @throws IOException if the text is not a well-formed XML document (or has a DTD)
     */
    public static Element parseXml(String xml) throws IOException {
        if (xml == null) {
            throw new IOException("No XML document.");
        }
        try {
            DocumentBuilder builder = PARSER_FACTORY.newDocumentBuilder();
            // report errors only through the exception, not on the console
            builder.setErrorHandler(new DefaultHandler());
            return builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("No secure XML parser available.", e);
        } catch (SAXException e) {
            throw new IOException("Not a valid XML document.", e);
        }
    }
}
