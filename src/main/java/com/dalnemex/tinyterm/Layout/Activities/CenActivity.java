package com.dalnemex.tinyterm.Layout.Activities;

import android.app.Activity;

import com.dalnemex.tinyterm.CenOrientationType;

/********************************************************************************
 * Customized subclass of the Activity class which forces the screen orientation
 * to the setting saved in preferences.
 *******************************************************************************/
public class CenActivity extends Activity {
    @Override
    protected void onResume(){
        super.onResume();

        // Runs on every resume, not only at creation, so a rotation lock changed in preferences
        // takes effect when the user returns here.
        CenOrientationType otype = CenActivityAssistant.getScreenOrientationPreference(this);

        CenActivityAssistant.setActivityOrientationToPreference(this,otype);
    }
}
