/*
 * Converts a string to its UTF-8 bytes, whatever the platform's default charset is.
 */
package de.melverel.xtransfer.util;

import java.nio.charset.StandardCharsets;

public class TextCodec {
    /**
     * The text's UTF-8 bytes.
     */
    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
