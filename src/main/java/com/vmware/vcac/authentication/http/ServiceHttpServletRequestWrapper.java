/*
 * Adapts a servlet request to the SSO Request interface used by the SAML verifier and buffers the
 * body in memory. The first getInputStream call reads the whole underlying stream into a byte
 * array. That call and every later one return a new stream over the same bytes, so payload,
 * getReader and repeated reads all see the full body.
 */
package com.vmware.vcac.authentication.http;

import com.vmware.vim.sso.http.Request;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.http.client.utils.URIUtils;

public class ServiceHttpServletRequestWrapper extends HttpServletRequestWrapper implements Request {

    /**
     * Null until the body is first read. An empty body gives a zero-length array, so the
     * underlying stream is not read again.
     */
    private byte[] contents;

    public ServiceHttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    @Override
    public Method method() {
        String method = getMethod();
        // Enum valueOf throws IllegalArgumentException for a method name with no matching
        // constant, and the extractor's retry path catches that exception.
        return Request.Method.valueOf(method.toUpperCase());
    }

    @Override
    public String requestURI() {
        try {
            HttpServletRequest servletRequest = getServletRequest();
            return URIUtils.createURI(servletRequest.getScheme(), servletRequest.getServerName(),
                    servletRequest.getServerPort(), servletRequest.getRequestURI(), servletRequest.getQueryString(),
                    null).toString();
        }
        catch (URISyntaxException ex) {
            throw new IllegalStateException("Could not get HttpServletRequest URI: " + ex.getMessage(), ex);
        }
    }

    @Override
    public String hostName() {
        return getServletRequest().getServerName();
    }

    @Override
    public int port() {
        return getServletRequest().getServerPort();
    }

    @Override
    public InputStream payload() {
        try {
            return getInputStream();
        }
        catch (IOException e) {
            throw new IllegalStateException("Could not read HttpServletRequest body: " + e.getMessage(), e);
        }
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {

        if (null == contents) {
            try {
                ServletInputStream is = super.getInputStream();
                byte[] buffer = new byte[1024];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int ch = 0;
                // Reads 1024-byte chunks until end of stream, writing only the ch bytes each read
                // returned.
                while ((ch = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, ch);
                }
                contents = baos.toByteArray();
            }
            catch (IOException e) {
                // If reading fails, contents stays null, so a later call reads from the underlying
                // stream again.
                throw e;
            }
        }
        return new BufferedServletInputStream(new ByteArrayInputStream(contents));
    }

    @Override
    public BufferedReader getReader() throws IOException {
        // Without a declared encoding, the body is decoded as ISO-8859-1.
        String encoding = getCharacterEncoding();
        return new BufferedReader(new InputStreamReader(getInputStream(),
                encoding != null ? encoding : StandardCharsets.ISO_8859_1.name()));
    }

    /**
     * Serves the buffered bytes and overrides only the single-byte read. isFinished reports true
     * once no bytes remain, and isReady is always true because the data is already in memory.
     */
    private static class BufferedServletInputStream extends ServletInputStream {
        private ByteArrayInputStream bais;

        BufferedServletInputStream(ByteArrayInputStream bais) {
            this.bais = bais;
        }

        @Override
        public int read() throws IOException {
            return bais.read();
        }

        @Override
        public void close() throws IOException {
            bais.close();
        }

        @Override
        public boolean isFinished() {
            return bais.available() < 1 ? true : false;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setReadListener(ReadListener readListener) {
        }

    }

    /**
     * Returns the wrapped request cast to HttpServletRequest; the Request methods read scheme,
     * host and port from it.
     */
    public HttpServletRequest getServletRequest() {
        return (HttpServletRequest) super.getRequest();
    }

}
