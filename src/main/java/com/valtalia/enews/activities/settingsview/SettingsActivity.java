/*
 * Builds its whole screen from the preferences XML resource; the preference framework stores the
 * values, no code here does.
 */
package com.valtalia.enews.activities.settingsview;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.valtalia.enews.R;

import org.androidannotations.annotations.EActivity;

/**
 * Edits the preferences, among them the portal URL that the next launch loads.
 */
@EActivity
public class SettingsActivity extends PreferenceActivity {

    /**
     * Silences the warning for addPreferencesFromResource, which PreferenceActivity marks
     * deprecated.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
