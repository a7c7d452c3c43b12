package com.dalnemex.tinyterm;

import android.app.Activity;
import android.content.Intent;

import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList;
import com.dalnemex.tinyterm.Layout.Activities.EmulationActivity;
import com.dalnemex.tinyterm.te.ShadowTEApplication;
import com.dalnemex.tinyterm.te.ShadowTEConnection;
import com.dalnemex.tinyterm.te.TEApplication;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts each test from a fresh app: the app's static state outlives one test in Robolectric's
 * sandbox, so it is cleared, and the engine thread started by CenApplication is waited for.
 */
public abstract class AppTestSupport {

    protected ActivityController<ConfigurationList> list;
    protected int rowId;

    @Before
    public void resetAppState() throws Exception {
        ReflectionHelpers.setStaticField(ConfigurationList.class, "configurationModel", null);
        ReflectionHelpers.setStaticField(CenConfigModel.class, "tpxConfigs", null);
        ReflectionHelpers.setStaticField(CenConfigModel.class, "activeTpxConfig", null);
        ReflectionHelpers.setStaticField(TEApplication.class, "teView", null);
        ReflectionHelpers.setStaticField(TEApplication.class, "currentWidth", 0);
        ReflectionHelpers.setStaticField(TEApplication.class, "currentHeight", 0);
        ReflectionHelpers.setStaticField(TEApplication.class, "waitingToDraw", false);
        ReflectionHelpers.setStaticField(TEApplication.class, "dataInQueue", false);
        ReflectionHelpers.setStaticField(TEApplication.class, "mConnectionCallback", null);
        ReflectionHelpers.setStaticField(TEApplication.class, "readSocket", 0);
        ReflectionHelpers.setStaticField(com.dalnemex.tinyterm.Layout.Activities.IndustrialBrowser.class, "clearSession", false);
        Class<?> key = com.dalnemex.tinyterm.Layout.Views.DalneMexKey.class;
        ReflectionHelpers.setStaticField(key, "keyboardMode",
                ReflectionHelpers.getStaticField(Class.forName(key.getName() + "$KeyboardMode"), "DEFAULT"));
        ReflectionHelpers.setStaticField(key, "keyIsDown", false);
        CenSoundManager.cleanup();
        ShadowTEConnection.reset();
        ShadowTEApplication.reset();
        waitForEngineThread();
    }

    /** CenApplication starts the engine thread; its handler exists once it runs. */
    static void waitForEngineThread() throws InterruptedException {
        Object thread = ReflectionHelpers.getStaticField(TEApplication.class, "mTEThread");
        for (int i = 0; i < 500 && ReflectionHelpers.getField(thread, "mEventHandler") == null; i++)
            Thread.sleep(10);
        runOnEngineThread(() -> { });
    }

    /** Runs the task on the engine thread and waits until everything posted before it has run. */
    static void runOnEngineThread(Runnable task) throws InterruptedException {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        TEApplication.post(() -> { task.run(); done.countDown(); });
        if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS))
            throw new AssertionError("The engine thread did not answer.");
    }

    static File filesDir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /** Writes a configuration file as the app saves one. */
    static File writeConfiguration(String fileName, String... keyValues) throws IOException {
        File dir = new File(filesDir(), "tpxconfigs");
        dir.mkdirs();
        File file = new File(dir, fileName);
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("FileName=" + fileName + "\n");
            for (String line : keyValues)
                writer.write(line + "\n");
        }
        return file;
    }

    static HashMap<String, String> readConfiguration(File file) throws IOException {
        HashMap<String, String> values = new HashMap<>();
        for (String line : java.nio.file.Files.readAllLines(file.toPath())) {
            int eq = line.indexOf('=');
            values.put(line.substring(0, eq), line.substring(eq + 1));
        }
        return values;
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog shown last, after the pending fragment transactions ran. */
    static AlertDialog latestDialog() {
        idleMain();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String latestDialogMessage() {
        AlertDialog dialog = latestDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits for a dialog other than the given one; the engine opens its dialogs from its own thread. */
    static AlertDialog awaitNewDialog(AlertDialog previous) throws InterruptedException {
        AlertDialog dialog = latestDialog();
        for (int i = 0; i < 500 && (dialog == null || dialog == previous || !dialog.isShowing()); i++) {
            Thread.sleep(10);
            dialog = latestDialog();
        }
        return dialog;
    }

    /** The activity's options menu as the action bar shows it. */
    static android.view.Menu optionsMenu(Activity activity) {
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Presses a dialog button; its listener runs from the main looper. */
    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idleMain();
    }

    /** Starts the manifest's launcher activity, as the device's home screen would. */
    static ActivityController<ConfigurationList> startLauncher() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(ConfigurationList.class, launch).setup();
    }

    /** The activity the given one started last, built and started as the system would. */
    static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("Expected " + type.getSimpleName() + " to start, got " + next);
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Saves a telnet configuration and starts its session as the list does after the demo check. */
    protected EmulationActivity startSession(int port, String... settings) throws Exception {
        String[] lines = new String[settings.length + 5];
        lines[0] = "ConfigTitle=Host";
        lines[1] = "ConfigType=CONFIGURE_TE";
        lines[2] = "CommType=1";
        lines[3] = "Host=127.0.0.1";
        lines[4] = "TelnetPort=" + port;
        System.arraycopy(settings, 0, lines, 5, settings.length);
        writeConfiguration("host.tpx", lines);
        list = startLauncher();
        rowId = ConfigurationList.getConfigItemFromIndex(0).getId();
        CenConfigModel.SetActiveTPXConfiguration(0);
        Intent intent = new Intent().putExtra("ConfigItemModelIndex", rowId).putExtra("ConnectToActiveConfig", true);
        return Robolectric.buildActivity(EmulationActivity.class, intent).setup().get();
    }

    protected ConfigurationList.ConfigItemStatus awaitStatus(ConfigurationList.ConfigItemStatus status) throws Exception {
        for (int i = 0; i < 500 && ConfigurationList.getConfigItem(rowId).getStatus() != status; i++)
            Thread.sleep(10);
        return ConfigurationList.getConfigItem(rowId).getStatus();
    }
}
