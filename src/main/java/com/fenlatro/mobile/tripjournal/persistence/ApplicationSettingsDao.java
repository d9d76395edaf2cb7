package com.fenlatro.mobile.tripjournal.persistence;

import com.fenlatro.mobile.tripjournal.model.ApplicationSettings;

/**
 * Persistence handler for the {@link ApplicationSettings} object.
 */
public interface ApplicationSettingsDao {

    /**
     * Writes the whole settings object; there is no per-field update.
     */
    void saveApplicationSettings(ApplicationSettings applicationSettings);

    /**
     * Reads the settings back as one object.
     */
    ApplicationSettings getApplicationSettings();

}
