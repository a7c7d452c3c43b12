/*
 * Starts the app under Robolectric and prints what its launcher screen shows: the application
 * class, the launcher activity, its action-bar title and the configuration titles in its list.
 */
package com.dalnemex.tinyterm;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: Robolectric creates CenApplication from the manifest, the manifest's
 * launcher activity is started, and what it shows is printed.
 * Run with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The component name becomes a class through reflection, and asSubclass throws if that
        // class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start and resume, so its views exist when they
        // are read below.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launcher:    " + launcher.getSimpleName());
        System.out.println("Title:       " + activity.getActionBar().getTitle());
        ListView rows = (ListView) activity.findViewById(android.R.id.list);
        // getCount counts every row in the adapter, while the loop below prints only rows that
        // exist as child views, which can be fewer.
        System.out.println("Rows:        " + rows.getAdapter().getCount());
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = (TextView) rows.getChildAt(i).findViewById(R.id.config_title);
            System.out.println("  - " + title.getText());
        }
    }
}
