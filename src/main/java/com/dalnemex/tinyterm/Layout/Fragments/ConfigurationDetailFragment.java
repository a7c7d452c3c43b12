/*
 * Shows a detail screen made only of a layout resource, with no state, arguments or saved-state
 * handling.
 */
package com.dalnemex.tinyterm.Layout.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalnemex.tinyterm.R;

/**
 * A fragment representing a single Configuration detail screen.
 */
public class ConfigurationDetailFragment extends Fragment
{
    public ConfigurationDetailFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_config_emulation_detail, container, false);
        return rootView;
    }
}
