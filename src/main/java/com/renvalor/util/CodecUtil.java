/*
 * Base64-encodes a string's UTF-8 bytes, the form AcademyUtil decodes from ipAddr.
 */
package com.renvalor.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class CodecUtil {

    public static String base64Encode(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }
}
