package com.dalnemex.tinyterm;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.dalnemex.tinyterm.Layout.Activities.ConfigurationExport;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationImport;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationType;
import com.dalnemex.tinyterm.Layout.Activities.GlobalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class GlobalSettingsTest extends AppTestSupport {

    private static void setRotationLock(CenOrientationType type) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.dalnemex.rotationLock", Integer.toString(type.ordinal())).commit();
    }

    @Test
    public void rotationLockIsAppliedByEveryKindOfScreen() throws Exception {
        setRotationLock(CenOrientationType.PORTRAIT_TOP);
        Activity[] screens = {
                startLauncher().get(),
                Robolectric.buildActivity(ConfigurationType.class).setup().get(),
                Robolectric.buildActivity(GlobalSettings.class).setup().get() };
        for (Activity screen : screens)
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());

        setRotationLock(CenOrientationType.LANDSCAPE_RIGHT);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                Robolectric.buildActivity(ConfigurationType.class).setup().get().getRequestedOrientation());
        setRotationLock(CenOrientationType.UNLOCKED);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
                Robolectric.buildActivity(ConfigurationType.class).setup().get().getRequestedOrientation());
    }

    @Test
    public void settingsClearTheBrowserCacheAndOpenExportAndImport() throws Exception {
        GlobalSettings settings = Robolectric.buildActivity(GlobalSettings.class).setup().get();
        idleMain();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

        RecordingWebView.cacheClearedWithFiles = false;
        Preference clear = fragment.findPreference("clear_ib_cache");
        clear.getOnPreferenceClickListener().onPreferenceClick(clear);
        assertTrue(RecordingWebView.cacheClearedWithFiles);

        PreferenceScreen screen = fragment.getPreferenceScreen();
        Set<String> opened = new HashSet<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (screen.getPreference(i).getIntent() != null)
                opened.add(screen.getPreference(i).getIntent().getComponent().getClassName());
        }
        Set<String> expected = new HashSet<>();
        expected.add(ConfigurationExport.class.getName());
        expected.add(ConfigurationImport.class.getName());
        assertEquals(expected, opened);
        assertEquals(CenOrientationType.values().length,
                ((android.preference.ListPreference) fragment.findPreference("com.dalnemex.rotationLock")).getEntryValues().length);
    }
}
