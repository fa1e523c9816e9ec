/*
 * Goes from the portal's settings menu item to the SettingsActivity_ it starts, reads the portal
 * URL preference by its resource key, then builds a fresh PortalActivity_ to see which URL it
 * loads.
 */
package com.valtalia.enews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.EditTextPreference;

import com.valtalia.enews.activities.portalview.PortalActivity_;
import com.valtalia.enews.activities.settingsview.SettingsActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 3: the portal URL is edited in Settings and the next launch loads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The warning suppressed is for the deprecated android.preference classes used here.
     */
    @SuppressWarnings("deprecation")
    @Test
    public void theEditedPortalUrlIsLoadedByTheNextLaunch() {
        PortalActivity_ portal = Portal.launch().get();
        shadowOf(portal).clickMenuItem(R.id.settingsMenuItem);
        SettingsActivity_ settings = Robolectric.buildActivity(SettingsActivity_.class,
                shadowOf(portal).getNextStartedActivity()).setup().get();

        EditTextPreference portalUrl = (EditTextPreference) settings.findPreference(settings.getString(R.string.key_pref_portal_url));
        assertEquals(Portal.url(), portalUrl.getText());
        // setText persists the value to the shared preferences, so no save step is needed before
        // the next activity is built.
        portalUrl.setText(Portal.url() + "edition/");

        PortalActivity_ next = Robolectric.buildActivity(PortalActivity_.class).setup().get();
        assertEquals(Portal.url() + "edition/", Portal.loadedUrl(next));
    }
}
