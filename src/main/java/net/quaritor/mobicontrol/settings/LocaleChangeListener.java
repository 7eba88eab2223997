/*
 * Handles locale change requests by forwarding the ISO code to MotorolaSettingsService.setLocale.
 */
package net.quaritor.mobicontrol.settings;

import com.google.inject.Inject;

import net.quaritor.mobicontrol.locale.LocaleChangeHandler;

/**
 * {@link LocaleChangeHandler} that changes locale.
 */
public class LocaleChangeListener implements LocaleChangeHandler {
    private final MotorolaSettingsService settingsService;

    /**
     * Creates listener that controls locale changes via {@link MotorolaSettingsService}.
     *
     * @param settingsService settings service
     */
    @Inject
    public LocaleChangeListener(MotorolaSettingsService settingsService) {
        this.settingsService = settingsService;
    }

    /**
     * Always reports success, because setLocale returns nothing that could be checked.
     */
    @Override
    public boolean changeLocale(String iso) {
        settingsService.setLocale(iso);
        return true;
    }
}
