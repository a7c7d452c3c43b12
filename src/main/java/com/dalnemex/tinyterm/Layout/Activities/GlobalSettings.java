package com.dalnemex.tinyterm.Layout.Activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.dalnemex.tinyterm.Layout.Fragments.GlobalPreferencesFragment;
import com.dalnemex.tinyterm.R;

/**
 * Activity Class for Preference Activity
 */
public class GlobalSettings extends CenPreferenceActivity {
//**********************************************************************************************
// Public Data Members
//**********************************************************************************************
    //Orientation lock preference
    public static final String kPref_OrientationType = "com.dalnemex.rotationLock";
    public static final String kPref_OrientationType_DefaultValue = "0";

//**********************************************************************************************
// Activity Callback Functions
//**********************************************************************************************
    /**
     * Sets UpasHomeButton to visible and populates with preferencefragment
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        loadContent();
    }

    /**
     * This method will set the animation for the home button
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);

                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Populates page with preference fragment
     */
    private void loadContent() {
        getFragmentManager().beginTransaction().
                replace(android.R.id.content, new GlobalPreferencesFragment()).
                commit();
    }
}
