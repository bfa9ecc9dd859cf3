/*
 * Loads .properties files from the classpath root. loadPaymentProperties is the shortcut for
 * payment.properties.
 */
package com.renvalor.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FileUtil {

    public static Properties loadPaymentProperties() throws IOException {
        return loadProperties("payment.properties");
    }

    /**
     * Loads a properties file from the root of the classpath.
     */
    public static Properties loadProperties(String name) throws IOException {
        Properties properties = new Properties();
        // The file is read afresh on each call with no caching, so callers always see its current
        // contents.
        try (InputStream in = FileUtil.class.getClassLoader().getResourceAsStream(name)) {
            properties.load(in);
        }
        return properties;
    }
}
