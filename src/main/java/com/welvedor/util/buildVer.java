package com.welvedor.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The build's version, as the pom declares it (buildVer.properties is filtered by Maven).
 */
public class buildVer {

    public static String number() {
        Properties properties = new Properties();
        try (InputStream in = buildVer.class.getResourceAsStream("/buildVer.properties")) {
            properties.load(in);
        } catch (IOException e) {
        }
        // A read error is ignored, and number() then returns null.
        return properties.getProperty("number");
    }
}
