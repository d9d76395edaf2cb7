/*
 * Holds application settings loaded from a properties file in the app assets and reads boolean
 * flags from them. init must run before any getter, because getProperty throws
 * IllegalStateException until it has.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.content.Context;

import java.util.Properties;

public class PropertiesUtil {

    private static final String APPLICATION_CONFIGURATION_FILE = "applicationConfiguration.properties";

    private static Properties p;

    public static void init(Context context) {
        p = new Properties();
        try {
            // A missing or unreadable file is only logged; p stays an empty Properties, so every
            // getter then returns its default.
            p.load(context.getAssets().open(APPLICATION_CONFIGURATION_FILE));
        } catch (Exception e) {
            LoggingUtil.logApplicationError(e);
        }
    }

    /**
     * @param key
     *            - properties key
     * @param defaultValue
     *            - the value of the key in case no value for key exists in the
     *            properties
     * @return the value for the key
     */
    public static String getProperty(String key, String defaultValue) {
        if (p == null) {
            throw new IllegalStateException("Properties not initialized!");
        }
        return p.getProperty(key, defaultValue);
    }

    public static void setProperty(String key, String newValue) {
        p.setProperty(key, newValue);
    }

    public static boolean isDebugEnabled() {
        // Boolean.valueOf is true only for the text true in any letter case; any other value, such
        // as yes or 1, reads as false.
        return Boolean.valueOf(getProperty("debug", "false"));
    }

    public static boolean displayDevelopmentMenu() {
        return Boolean.valueOf(getProperty("show.developer.menu", "false"));
    }

    public static boolean savePhotoInFile() {
        return Boolean.valueOf(getProperty("save.photo.in.file", "false"));
    }

    public static boolean isLogStatisticsEnabled() {
        return Boolean.valueOf(getProperty("log.statistics", "false"));
    }

    /**
     * This value does not depend on the loaded properties.
     */
    public static MarketStoreProfile getMarket() {
        return MarketStoreProfile.ANDROID_MARKET;
    }
}
