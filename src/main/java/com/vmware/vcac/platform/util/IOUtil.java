package com.vmware.vcac.platform.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * Stream and encoding helpers.
 */
public final class IOUtil {

    private IOUtil() {
    }

    /**
     * Decodes base64 text, gunzips the bytes and reads them as UTF-8 text.
     *
     * @param encoded base64 of gzipped UTF-8 text, may be {@code null}
     * @return the text, {@code null} if {@code encoded} is {@code null}
     * @throws IllegalArgumentException if the text is not base64 of gzipped data
     */
    public static String decodeAndUnGzip(String encoded) {
        if (encoded == null) {
            return null;
        }
        try (InputStream in = new GZIPInputStream(
                new ByteArrayInputStream(Base64.getMimeDecoder().decode(encoded)))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException("Not base64 encoded gzip data.", e);
        }
    }
}
