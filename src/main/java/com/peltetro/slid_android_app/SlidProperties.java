package com.peltetro.slid_android_app;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Slid global configuration properties
 */
public final class SlidProperties {
    /**
     * Slid global parameters file name
     */
    public static final String SLID_PROPERTIES_FILE = "slid.properties";

    /**
     * Slid global parameters
     */
    private static final Properties slidProperties = new Properties();

    /**
     * Default protocol to connect to Slid server
     */
    public static final String CONTROLLERS_DEFAULT_PROTOCOL;

    /**
     * Host address where data service is running
     */
    public static final String CONTROLLERS_HOST;

    /**
     * Default controllers endpoint, where Slid service REST API is exposed
     */
    public static final String CONTROLLERS_ENDPOINT;

    /**
     * Supported locales used in the application
     */
    public static final String SUPPORTED_LOCALES;


    static {
        // Loading Slid global parameters file
        // The relative name resolves against this class's package. A failed read of the file is
        // ignored, leaving the constants below null; a missing file fails the class's
        // initialization. The stream is closed either way.
        try (InputStream in = SlidProperties.class.getResourceAsStream(SLID_PROPERTIES_FILE)) {
            slidProperties.load(in);
        } catch (IOException e1) {
        }

        // Constants initialized with the values presented in the configuration file
        CONTROLLERS_DEFAULT_PROTOCOL = slidProperties.getProperty("com.peltetro.slid_android_app.controllers_default_protocol");
        // Each constant is null when its key is missing from the file.
        CONTROLLERS_HOST = slidProperties.getProperty("com.peltetro.slid_android_app.controllers_host");
        CONTROLLERS_ENDPOINT = slidProperties.getProperty("com.peltetro.slid_android_app.controllers_endpoint");
        SUPPORTED_LOCALES = slidProperties.getProperty("com.peltetro.slid_android_app.supported_locales");
    }
}
