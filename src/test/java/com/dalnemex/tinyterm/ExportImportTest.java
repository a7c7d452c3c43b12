/*
 * Robolectric tests cover moving configurations between devices. ConfigurationExport zips the
 * ticked configurations, the debug trace, the import settings and the preferences into
 * Download/tinyterm and offers the file through a chooser. ConfigurationImport or
 * CenImportManager.handleTTConfigImport unpacks such an archive according to its [ImportSettings]
 * flags. Archives come either from a real export or from archive(), and results are checked
 * through the tpxconfigs folder, the rotationLock preference, toasts and the ConfigurationList
 * rows. Storage is marked mounted before each test, and only the last test unmounts it to reach
 * the error path.
 */
package com.dalnemex.tinyterm;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnemex.tinyterm.Layout.Activities.ConfigurationExport;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationImport;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest extends AppTestSupport {

    @Before
    public void mountStorage() {
        // Mounted storage and an existing Downloads folder are set before each test, and
        // exportWithoutStorageShowsTheError undoes the first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
    }

    private static void setRotationLock(String value) {
        // The preference is stored as a string and written with commit, so it is saved before the
        // next step reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.dalnemex.rotationLock", value).commit();
    }

    private static String rotationLock() {
        // Returns "0" when the preference was never set, so a "0" result cannot tell an unset lock
        // from one reset to 0.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("com.dalnemex.rotationLock", "0");
    }

    /**
     * Ticks the export screen's rows whose labels are given, and exports. One row view is handed on
     * from row to row, as a list scrolled one row at a time recycles it.
     */
    private static ConfigurationExport export(String... labels) {
        // setup() takes the screen through its lifecycle before its rows are read.
        ConfigurationExport screen = Robolectric.buildActivity(ConfigurationExport.class).setup().get();
        ListView rows = screen.findViewById(R.id.list_import_options);
        android.view.View row = null;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Clicking a row ticks it, and labels that match no row are ignored. With no labels,
            // nothing is ticked before beginExport(null) runs.
            row = rows.getAdapter().getView(i, row, rows);
            String label = ((TextView) row.findViewById(R.id.check_item_desc)).getText().toString();
            if (java.util.Arrays.asList(labels).contains(label))
                row.performClick();
        }
        screen.beginExport(null);
        return screen;
    }

    /** The list screen that ConfigurationImport opens after importing what the intent names. */
    private static ConfigurationList importWith(Intent intent) {
        ConfigurationImport importer = Robolectric.buildActivity(ConfigurationImport.class, intent).setup().get();
        return startNext(importer, ConfigurationList.class).get();
    }

    private static File archive(String settings, String... entries) throws Exception {
        // Every call writes the same test.ttconfig in the cache folder, so a later call replaces
        // the earlier archive.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "test.ttconfig");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Entry names start with a slash, and the settings text gets the [ImportSettings]
            // header. entries holds name and content pairs, so an odd count fails on entries[i +
            // 1].
            zip.putNextEntry(new ZipEntry("/import.settings"));
            zip.write(("[ImportSettings]\n" + settings).getBytes());
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry("/" + entries[i]));
                zip.write(entries[i + 1].getBytes());
            }
        }
        return file;
    }

    @Test
    public void exportWritesTheArchiveAndAnotherDeviceImportsIt() throws Exception {
        writeConfiguration("a.tpx", "ConfigTitle=Dock door", "ConfigType=CONFIGURE_TE", "Host=dock.example");
        setRotationLock("3");
        // An empty debug.txt is created so the export has a trace file to include.
        new FileOutputStream(new File(filesDir(), "debug.txt")).close();

        // Ticking these two rows yields RemoveExistingConfigurations=true and
        // ApplyGlobalSettings=true, while the unticked same-title option is written as false. The
        // string preference 3 is exported as a plist integer.
        ConfigurationExport screen = export("Remove existing configurations", "Apply global settings");

        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File exported = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The names of the file's grandparent and parent folders must read Download/tinyterm.
        assertEquals("Download/tinyterm", exported.getParentFile().getParentFile().getName() + "/" + exported.getParentFile().getName());
        try (ZipFile zip = new ZipFile(exported)) {
            assertNotNull(zip.getEntry("a.tpx"));
            assertNotNull(zip.getEntry("debug.txt"));
            String settings = new String(zip.getInputStream(zip.getEntry("import.settings")).readAllBytes());
            assertTrue(settings, settings.contains("RemoveExistingConfigurations=true"));
            assertTrue(settings, settings.contains("ReplaceConfigurationsWithSameTitle=false"));
            assertTrue(settings, settings.contains("ApplyGlobalSettings=true"));
            String preferences = new String(zip.getInputStream(zip.getEntry("Preferences.ttsettings")).readAllBytes());
            assertTrue(preferences, preferences.contains("<key>com.dalnemex.rotationLock</key>"));
            assertTrue(preferences, preferences.contains("<integer>3</integer>"));
        }

        // Another device: no configurations, no rotation lock.
        File received = new File(RuntimeEnvironment.getApplication().getCacheDir(), "received.ttconfig");
        Files.copy(exported.toPath(), received.toPath());
        for (File f : new File(filesDir(), "tpxconfigs").listFiles())
            f.delete();
        writeConfiguration("old.tpx", "ConfigTitle=Old");
        setRotationLock("0");
        startLauncher();

        ConfigurationList list = importWith(new Intent(Intent.ACTION_VIEW, Uri.fromFile(received)));

        assertEquals("The configurations were imported.", ShadowToast.getTextOfLatestToast());
        // Because the archive removes existing configurations, only the imported one remains,
        // under a new file name that its FileName field repeats. The lock becomes 3 from the
        // applied global settings, and the temporary import folder is gone.
        File[] files = new File(filesDir(), "tpxconfigs").listFiles();
        assertEquals(1, files.length);
        assertNotEquals("a.tpx", files[0].getName());
        assertEquals("Dock door", readConfiguration(files[0]).get("ConfigTitle"));
        assertEquals(files[0].getName(), readConfiguration(files[0]).get("FileName"));
        ListView rows = list.findViewById(android.R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Dock door", ConfigurationList.getConfigItemFromIndex(0).getName());
        assertEquals("3", rotationLock());
        assertFalse(new File(filesDir(), "import").exists());
    }

    @Test
    public void importInstructionsAreCarriedOut() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        writeConfiguration("keep.tpx", "ConfigTitle=Keep");
        writeConfiguration("same.tpx", "ConfigTitle=Same");

        // The first archive replaces only the configuration with the same title: Keep stays and
        // Same now has Host new, so two titles remain. Global settings are not applied, so the
        // lock stays 0.
        CenImportManager.handleTTConfigImport(context, archive(
                "ReplaceConfigurationsWithSameTitle=true\n", "n.tpx", "FileName=n.tpx\nConfigTitle=Same\nHost=new\n",
                "Preferences.ttsettings", "<plist><dict><key>com.dalnemex.rotationLock</key><integer>2</integer></dict></plist>"));
        HashMap<String, String> titles = new HashMap<>();
        for (File f : new File(filesDir(), "tpxconfigs").listFiles())
            titles.put(readConfiguration(f).get("ConfigTitle"), readConfiguration(f).get("Host"));
        assertEquals(2, titles.size());
        assertEquals("new", titles.get("Same"));
        assertEquals("0", rotationLock());

        // The second archive removes every existing configuration and applies the preferences,
        // which leaves only Only and sets the lock to 2.
        CenImportManager.handleTTConfigImport(context, archive(
                "RemoveExistingConfigurations=true\nApplyGlobalSettings=true\n", "n.tpx", "FileName=n.tpx\nConfigTitle=Only\n",
                "Preferences.ttsettings", "<plist><dict><key>com.dalnemex.rotationLock</key><integer>2</integer></dict></plist>"));
        File[] files = new File(filesDir(), "tpxconfigs").listFiles();
        assertEquals(1, files.length);
        assertEquals("Only", readConfiguration(files[0]).get("ConfigTitle"));
        assertEquals("2", rotationLock());
    }

    @Test
    public void firstArchiveInTheCenturyFolderIsImported() throws Exception {
        // The intent carries no data, so the importer takes the archive placed in the Century
        // folder on external storage.
        File folder = new File(Environment.getExternalStorageDirectory(), "Century");
        folder.mkdirs();
        Files.copy(archive("", "x.tpx", "FileName=x.tpx\nConfigTitle=From storage\n").toPath(), new File(folder, "a.ttconfig").toPath());
        startLauncher();

        importWith(new Intent());

        assertEquals("From storage", ConfigurationList.getConfigItemFromIndex(0).getName());
    }

    @Test
    public void brokenArchiveReportsFailureAndChangesNothing() throws Exception {
        File config = writeConfiguration("a.tpx", "ConfigTitle=Untouched");
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.ttconfig");
        // Plain text under a .ttconfig name must give a toast naming the file in parentheses and
        // leave the existing configuration as it was.
        Files.write(broken.toPath(), "not an archive".getBytes());
        startLauncher();

        importWith(new Intent(Intent.ACTION_VIEW, Uri.fromFile(broken)));

        assertEquals("(broken.ttconfig) is not a configuration archive.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new File(filesDir(), "tpxconfigs").listFiles().length);
        assertEquals("Untouched", readConfiguration(config).get("ConfigTitle"));
    }

    @Test
    public void exportWithoutStorageShowsTheError() throws Exception {
        // Storage is unmounted after the @Before step mounted it. The export must show the error
        // toast and start no activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ConfigurationExport screen = export();
        assertEquals("External storage is not available for the export.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(screen).getNextStartedActivity());
    }
}
