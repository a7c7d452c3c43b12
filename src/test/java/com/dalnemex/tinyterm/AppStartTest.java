/*
 * Checks app startup under Robolectric: bundled assets are already in the files directory before a
 * test body runs, and the launcher list shows one row per saved configuration file. The second
 * test calls the copy routine by reflection to show how the "version" file controls copying. The
 * version file is written only after a complete copy. A failed copy, or an empty version file,
 * therefore makes the next call copy everything again.
 */
package com.dalnemex.tinyterm;

import android.widget.ListView;
import android.widget.TextView;

import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestSupport {

    @Test
    public void startCopiesAssetsAndLauncherListsSavedConfigurations() throws Exception {
        // The application copies assets when Robolectric creates it, so these files exist before
        // the test writes anything.
        assertTrue(new File(filesDir(), "js/Century.js").exists());
        assertTrue(new File(filesDir(), "keyboards/standard.kbd").exists());
        // Configurations are written before the launcher starts because the list reads the
        // tpxconfigs folder when it is created.
        writeConfiguration("a.tpx", "ConfigTitle=Warehouse host", "ConfigType=CONFIGURE_TE");
        writeConfiguration("b.tpx", "ConfigTitle=Order page", "ConfigType=CONFIGURE_IB");

        // startLauncher resolves the manifest's launch intent, so this also proves
        // ConfigurationList is the launcher activity.
        ConfigurationList list = startLauncher().get();

        assertEquals("Connections", list.getActionBar().getTitle());
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        // Titles go into a set because the test does not depend on the order of the rows.
        java.util.Set<String> titles = new java.util.HashSet<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.config_title)).getText().toString());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Warehouse host", "Order page")), titles);
    }

    @Test
    public void assetsAreCopiedAgainAfterAFailedCopyOrWithAnEmptyVersionFile() throws Exception {
        File js = new File(filesDir(), "js");
        File version = new File(filesDir(), "version");
        // The exact bytes are compared, so a complete copy leaves "10006" with nothing after it.
        assertEquals("10006", new String(Files.readAllBytes(version.toPath())));

        // A copy that fails (a file stands where the js folder goes) leaves no version behind.
        for (File f : js.listFiles())
            f.delete();
        js.delete();
        // A plain file where the js folder belongs makes the copy fail when it creates files
        // inside it.
        js.createNewFile();
        version.delete();
        ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication(), "copyAssetsToLocalDirectory");
        assertFalse(version.exists());

        // Removing the blocking file lets the next call succeed; because no version file was left,
        // the copy runs in full.
        js.delete();
        ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication(), "copyAssetsToLocalDirectory");
        assertTrue(new File(js, "Century.js").exists());
        assertEquals("10006", new String(Files.readAllBytes(version.toPath())));

        // A version file left empty, as a start killed between creating and writing it leaves it.
        new File(js, "Century.js").delete();
        // Opening and closing a FileOutputStream truncates version to zero bytes; the copy must
        // treat that as "no version" and restore the deleted Century.js.
        new FileOutputStream(version).close();
        ReflectionHelpers.callInstanceMethod(RuntimeEnvironment.getApplication(), "copyAssetsToLocalDirectory");
        assertTrue(new File(js, "Century.js").exists());
        assertEquals("10006", new String(Files.readAllBytes(version.toPath())));
    }
}
