package com.dalnemex.tinyterm.Layout.Activities;

import android.support.v4.app.FragmentActivity;

import com.dalnemex.tinyterm.CenOrientationType;

/******************************************************************
 * Customized subclass of the FragmentActivity class which forces the 
 * screen orientation to the setting saved in preferences.
 *****************************************************************/
public class CenFragmentActivity extends FragmentActivity {
	
    @Override
    protected void onResume(){
        super.onResume();

        CenOrientationType otype = CenActivityAssistant.getScreenOrientationPreference(this);
        
        // Subclasses can skip the lock; when they do, whatever orientation was requested earlier
        // stays in force.
        if(isLockableInOrientation(otype))
        	CenActivityAssistant.setActivityOrientationToPreference(this,otype);
    }
    
    /**
     * Hook for subclasses; the base class allows locking in every orientation.
     */
    protected boolean isLockableInOrientation(CenOrientationType otype){
    	return true;
    }
}
