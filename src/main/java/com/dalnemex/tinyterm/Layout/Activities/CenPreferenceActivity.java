package com.dalnemex.tinyterm.Layout.Activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dalnemex.tinyterm.CenOrientationType;

/****************************************************************
 * Customized subclass of the PreferenceActivity class which forces
 * the screen orientation to the setting saved in preferences.
 ****************************************************************/
public class CenPreferenceActivity extends PreferenceActivity {
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Applied once at creation, not on resume, so a rotation change made while this screen is
        // open only takes effect once it is recreated.
        CenOrientationType otype = CenActivityAssistant.getScreenOrientationPreference(this);

        CenActivityAssistant.setActivityOrientationToPreference(this,otype);
    }
}
