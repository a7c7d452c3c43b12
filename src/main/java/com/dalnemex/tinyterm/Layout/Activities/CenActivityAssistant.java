/*
 * Reads the saved rotation-lock preference and applies it to an activity's requested orientation.
 * Callers first call getScreenOrientationPreference to turn the stored value into a
 * CenOrientationType, then pass that value to setActivityOrientationToPreference, which maps it to
 * a platform orientation constant.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import com.dalnemex.tinyterm.CenOrientationType;

/************************************************************************
 * Helper functions used by all activities to override the screen rotation
 * in response to a user preference.
 ***********************************************************************/
public class CenActivityAssistant {
    // Locks the orientation of a given activity based on user preferences
    public static void setActivityOrientationToPreference(Activity context, CenOrientationType otype){
        // LANDSCAPE_RIGHT maps to reverse landscape and LANDSCAPE_LEFT to plain landscape. Any
        // other constant falls to unspecified, which leaves rotation to the system.
        switch(otype){
            case PORTRAIT_TOP:
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case PORTRAIT_BOTTOM:
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case LANDSCAPE_RIGHT:
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case LANDSCAPE_LEFT:
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    public static CenOrientationType getScreenOrientationPreference(Activity context){
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as a string. When it has never been set, "0" is used, which
        // selects the first enum constant.
        String otypeStr = mPrefs.getString("com.dalnemex.rotationLock", "0");
        int otype = Integer.parseInt(otypeStr);
        // The parsed number is used as an ordinal into values(), so "2" yields the third constant.
        // A non-numeric string throws NumberFormatException, and a number outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        return CenOrientationType.values()[otype];
    }
}
