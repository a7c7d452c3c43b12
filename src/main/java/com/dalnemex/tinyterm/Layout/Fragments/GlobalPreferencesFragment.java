/*
 * Shows the global preferences from an XML resource and wires the entry keyed clear_ib_cache so
 * that tapping it clears the web view cache.
 */
package com.dalnemex.tinyterm.Layout.Fragments;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.dalnemex.tinyterm.Layout.Views.CenWebView;
import com.dalnemex.tinyterm.R;

/**
 * This fragment loads and modifies global preferences for the
 * application.
 */
public class GlobalPreferencesFragment extends PreferenceFragment
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Preferences must be loaded before setDeleteIBDataButtonOnClick runs, since it looks up
        // the clear_ib_cache entry by key.
        addPreferencesFromResource(R.xml.preferences);

        // specify dynamic options for the preferences
        setDeleteIBDataButtonOnClick();
    }

    private void setDeleteIBDataButtonOnClick()
    {
        Preference pref = findPreference("clear_ib_cache");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // A new view is built only to reach clearCache; passing true also removes cached
                // disk files, and returning true marks the click as handled.
                CenWebView wv = new CenWebView(getActivity());
                wv.clearCache(true);
                return true;
            }
        });
    }
}
