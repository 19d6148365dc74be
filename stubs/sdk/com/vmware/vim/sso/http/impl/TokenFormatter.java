/* Stand-in for the vSphere SSO HTTP SDK's TokenFormatter (com.vmware.vim.sso.http.impl): writes and reads SIGN header chunks. */
package com.vmware.vim.sso.http.impl;

import com.vmware.vim.sso.http.AuthException;
import com.vmware.vim.sso.http.SignatureAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Formats a {@link Token} as the value
 * {@code SIGN token="<base64 gzipped SAML token>", nonce="...", signature_alg="...", signature="...", bodyhash="..."},
 * split into {@code Authorization} header chunks, and parses such chunks back.
 */
public final class TokenFormatter {

   private static final String SCHEME = "SIGN";
   private static final Pattern PARAMETER = Pattern.compile("\\s*(\\w+)=\"([^\"]*)\"\\s*(,|$)");

   public static TokenFormatter newInstance() {
      return new TokenFormatter();
   }

   /**
    * @return the header value, in chunks of at most {@code chunkSize} characters
    */
   String[] format(Token token, int chunkSize) {
      String value = SCHEME + " token=\"" + Base64.getEncoder().encodeToString(gzip(token.samlToken()))
         + "\", nonce=\"" + token.nonce()
         + "\", signature_alg=\"" + token.algorithm().name()
         + "\", signature=\"" + Base64.getEncoder().encodeToString(token.signature())
         + "\", bodyhash=\"" + token.bodyHash() + "\"";
      List<String> chunks = new ArrayList<>();
      for (int start = 0; start < value.length(); start += chunkSize) {
         chunks.add(value.substring(start, Math.min(value.length(), start + chunkSize)));
      }
      return chunks.toArray(new String[chunks.size()]);
   }

   /**
    * @throws com.vmware.vim.sso.http.AuthException if the chunks are not a SIGN header
    */
   public Token parse(String[] chunks) {
      String value = String.join("", chunks);
      if (!value.startsWith(SCHEME)) {
         throw new AuthException("Not a SIGN authorization header");
      }
      Map<String, String> parameters = new HashMap<>();
      Matcher matcher = PARAMETER.matcher(value);
      int end = SCHEME.length();
      while (end < value.length()) {
         if (!matcher.find(end) || matcher.start() != end) {
            throw new AuthException("Malformed SIGN authorization header");
         }
         parameters.put(matcher.group(1), matcher.group(2));
         end = matcher.end();
      }
      try {
         return new Token(gunzip(Base64.getDecoder().decode(required(parameters, "token"))),
            required(parameters, "nonce"),
            SignatureAlgorithm.valueOf(required(parameters, "signature_alg")),
            Base64.getDecoder().decode(required(parameters, "signature")),
            required(parameters, "bodyhash"));
      } catch (IllegalArgumentException | IOException e) {
         throw new AuthException("Malformed SIGN authorization header", e);
      }
   }

   private static String required(Map<String, String> parameters, String name) {
      String value = parameters.get(name);
      if (value == null) {
         throw new AuthException("The SIGN authorization header has no " + name);
      }
      return value;
   }

   private static byte[] gzip(String text) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (OutputStream out = new GZIPOutputStream(bytes)) {
         out.write(text.getBytes(StandardCharsets.UTF_8));
      } catch (IOException e) {
         throw new IllegalStateException(e);
      }
      return bytes.toByteArray();
   }

   private static String gunzip(byte[] data) throws IOException {
      try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
         }
         return new String(out.toByteArray(), StandardCharsets.UTF_8);
      }
   }
}
