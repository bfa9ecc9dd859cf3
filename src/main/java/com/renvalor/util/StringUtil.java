package com.renvalor.util;

public class StringUtil {

    /**
     * True when the string is not null and not blank.
     */
    public static boolean isValid(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
