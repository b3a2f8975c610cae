// Stand-in for the IM client library com.solrofen.im and its server (outside parts, not available
// here): the wire format between the stand-in client and the stand-in relay. One frame is one line
// of "key=value" pairs joined by '&', keys and values URL-encoded (UTF-8); binary values travel as
// Base64. Every frame has a "t" (its type).
package com.solrofen.im.relay;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Frame {

    private Frame() {
    }

    public static Map<String, String> of(String... keysAndValues) {
        Map<String, String> frame = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            frame.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return frame;
    }

    /** Null values are left out. */
    public static String encode(Map<String, String> frame) {
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, String> e : frame.entrySet()) {
            if (e.getValue() == null) {
                continue;
            }
            if (line.length() > 0) {
                line.append('&');
            }
            line.append(code(e.getKey(), true)).append('=').append(code(e.getValue(), true));
        }
        return line.toString();
    }

    public static Map<String, String> decode(String line) {
        Map<String, String> frame = new LinkedHashMap<>();
        for (String pair : line.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                frame.put(code(pair.substring(0, eq), false), code(pair.substring(eq + 1), false));
            }
        }
        return frame;
    }

    public static String bytes(byte[] data) {
        return data == null ? null : Base64.getEncoder().encodeToString(data);
    }

    public static byte[] bytes(String text) {
        return text == null ? null : Base64.getDecoder().decode(text);
    }

    public static long number(Map<String, String> frame, String key) {
        String value = frame.get(key);
        return value == null || value.isEmpty() ? 0 : Long.parseLong(value);
    }

    private static String code(String text, boolean encode) {
        try {
            return encode ? URLEncoder.encode(text, "UTF-8") : URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
