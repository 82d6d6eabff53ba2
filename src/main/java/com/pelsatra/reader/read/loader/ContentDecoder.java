/*
 * Encodes text as base64 of its UTF-8 bytes and decodes it back, falling back to the input when it
 * is not base64. It also reduces HTML-like text to trimmed, non-empty lines. All methods are
 * static and keep no state.
 */
package com.pelsatra.reader.read.loader;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * The protocol's chapter text: the UTF-8 bytes in base64, as the server's "content" and the bundled
 * raw chapter files carry it. decode reverses encode; normalize gives plain lines joined by '\n'.
 * Plain JVM code, so the server stand-in encodes with it.
 */
public class ContentDecoder {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
    }

    /** Text that is not base64 comes back unchanged. */
    public static String decode(String source) {
        if (source == null) return "";
        try {
            // Whitespace is removed first because the basic decoder rejects the spaces and line
            // breaks that wrapped base64 carries.
            return new String(Base64.getDecoder().decode(source.replaceAll("\\s", "")), UTF_8);
        } catch (IllegalArgumentException e) {
            return source;
        }
    }

    /** Line breaks to '\n', markup and blank lines dropped, each line trimmed (also of full-width spaces). */
    public static String normalize(String text) {
        // \r\n is replaced before lone \r so one CRLF yields one break. br and </p> become breaks
        // before other tags are stripped, so paragraphs stay apart: "<p>Hi</p>\r\n<p>Yo</p>" gives
        // "Hi\nYo". Unlike decode, a null text throws.
        String s = text.replace("\r\n", "\n").replace('\r', '\n')
                .replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("<[^>]+>", "").replace("&nbsp;", " ");
        StringBuilder sb = new StringBuilder();
        for (String line : s.split("\n")) {
            line = line.replaceAll("^[\\s\\u3000]+|[\\s\\u3000]+$", "");
            if (!line.isEmpty()) sb.append(sb.length() == 0 ? "" : "\n").append(line);
        }
        return sb.toString();
    }
}
