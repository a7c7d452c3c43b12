/*
 * Robolectric tests drive an EmulationActivity session end to end. The session runs against a
 * local HostServer or SshHost, or against a closed port when only the error path or the UI is
 * needed. Helpers find the emulator view and the soft keys, post touch events, and give the view a
 * fake SurfaceHolder whose frame count shows that drawing happened. Engine-side calls are posted
 * through TEApplication, and dialogs are answered with awaitNewDialog and press. An empty
 * runOnEngineThread task follows each answer before the engine's result is read. A test that opens
 * a HostServer stores it in host, so closeHost can shut it down.
 */
package com.dalnemex.tinyterm;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList;
import com.dalnemex.tinyterm.Layout.Activities.EmulationActivity;
import com.dalnemex.tinyterm.Layout.Fragments.PromptDialog;
import com.dalnemex.tinyterm.Layout.Views.CenTEView;
import com.dalnemex.tinyterm.Layout.Views.DalneMexKeyboard;
import com.dalnemex.tinyterm.te.CenKeyModel;
import com.dalnemex.tinyterm.te.TEApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EmulationSessionTest extends AppTestSupport {
    /**
     * Stays null in tests that only use HostServer.closedPort(), which is why closeHost checks it
     * first.
     */
    private HostServer host;
    @After
    public void closeHost() throws Exception {
        if (host != null)
            host.close();
    }

    /**
     * The emulator view is taken as the first child of the emulation container, so the cast fails
     * if anything else is added ahead of it.
     */
    private static CenTEView teView(EmulationActivity session) {
        return (CenTEView) ((ViewGroup) session.findViewById(R.id.emulation_container)).getChildAt(0);
    }

    /** The surface a device gives the view: it counts the frames the view posts. */
    private static AtomicInteger giveSurface(CenTEView view, int width, int height) throws Exception {
        // Every lockCanvas call draws into the same ARGB bitmap of the given size, and each
        // unlockCanvasAndPost call adds one to the counter. The other holder calls do nothing and
        // getSurface returns null, so only drawing through the canvas can be observed.
        AtomicInteger frames = new AtomicInteger();
        Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        SurfaceHolder holder = new SurfaceHolder() {
            public void addCallback(Callback callback) { }
            public void removeCallback(Callback callback) { }
            public boolean isCreating() { return false; }
            public void setType(int type) { }
            public void setFixedSize(int w, int h) { }
            public void setSizeFromLayout() { }
            public void setFormat(int format) { }
            public void setKeepScreenOn(boolean screenOn) { }
            public Canvas lockCanvas() { return new Canvas(screen); }
            public Canvas lockCanvas(Rect dirty) { return lockCanvas(); }
            public void unlockCanvasAndPost(Canvas canvas) { frames.incrementAndGet(); }
            public Rect getSurfaceFrame() { return new Rect(0, 0, width, height); }
            public Surface getSurface() { return null; }
        };
        // The holder goes into the view's private surfaceHolder field, and surfaceChanged then
        // reports the size as the system would when it makes the surface.
        ReflectionHelpers.setField(view, "surfaceHolder", holder);
        view.surfaceChanged(holder, 0, width, height);
        // Two empty engine tasks follow the size change so that drawing it set off has had its
        // turn before the counter is returned. The first test asserts the count is already above
        // zero at that point.
        runOnEngineThread(() -> { });
        runOnEngineThread(() -> { });
        return frames;
    }

    /**
     * Key layouts that are not visible are skipped, so a label matches only a key on screen. Each
     * key's label is read from its private keyModel field. A label found on no visible layout
     * fails the test with the active keyboard's name.
     */
    private static View softKey(EmulationActivity session, String label) {
        DalneMexKeyboard keyboard = session.findViewById(R.id.dalneMexKeyboard);
        for (int i = 0; i < keyboard.getChildCount(); i++) {
            ViewGroup layout = (ViewGroup) keyboard.getChildAt(i);
            if (layout.getVisibility() != View.VISIBLE)
                continue;
            for (int k = 0; k < layout.getChildCount(); k++) {
                CenKeyModel model = ReflectionHelpers.getField(layout.getChildAt(k), "keyModel");
                if (model.getKeyLabel().equals(label))
                    return layout.getChildAt(k);
            }
        }
        throw new AssertionError("no key " + label + " on keyboard " + keyboard.getActiveKeyboardName());
    }

    /**
     * Down time and event time are both now, the point is x 1, y 1 inside the key, and no meta
     * state is set.
     */
    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    private static void tap(EmulationActivity session, String label) {
        View key = softKey(session, label);
        touch(key, MotionEvent.ACTION_DOWN);
        touch(key, MotionEvent.ACTION_UP);
    }

    @Test
    public void sessionConnectsSendsKeysDrawsHostTextAndDisconnects() throws Exception {
        host = new HostServer();
        EmulationActivity session = startSession(host.port());
        assertEquals(ConfigurationList.ConfigItemStatus.CONNECTED, awaitStatus(ConfigurationList.ConfigItemStatus.CONNECTED));
        assertEquals("Host", session.getActionBar().getTitle());

        // A hardware L, a hardware Delete and a soft s must reach the host as l, backspace (\b)
        // and s, in that order.
        teView(session).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_L));
        teView(session).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        tap(session, "s");
        assertEquals("l\bs", host.expect("l\bs"));

        // The frames counted before the host text arrives are the baseline. ESC [1m sets bold
        // before hello, and the loop waits up to 500 × 10 ms = 5 s for at least one more frame.
        AtomicInteger frames = giveSurface(teView(session), 480, 320);
        int framesBefore = frames.get();
        assertTrue(framesBefore > 0);
        host.send("\u001b[1mhello\r\n");
        for (int i = 0; i < 500 && frames.get() == framesBefore; i++)
            Thread.sleep(10);
        assertTrue(frames.get() > framesBefore);

        // The list screen is paused and resumed and the main looper idled before its first row is
        // read. That row must show the stop button, and clicking it must bring the status back to
        // NOT_CONNECTED.
        list.pause().resume();
        idleMain();
        ListView rows = list.get().findViewById(android.R.id.list);
        Button stop = rows.getChildAt(0).findViewById(R.id.button_stop_connection);
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        assertEquals(ConfigurationList.ConfigItemStatus.NOT_CONNECTED, awaitStatus(ConfigurationList.ConfigItemStatus.NOT_CONNECTED));
    }

    @Test
    public void hostClosingTheConnectionMarksTheRowNotConnected() throws Exception {
        host = new HostServer();
        startSession(host.port());
        awaitStatus(ConfigurationList.ConfigItemStatus.CONNECTED);
        // The host sends one line and closes its end, and the row must fall back to NOT_CONNECTED
        // with no action on the device.
        host.send("bye\r\n");
        host.close();
        assertEquals(ConfigurationList.ConfigItemStatus.NOT_CONNECTED, awaitStatus(ConfigurationList.ConfigItemStatus.NOT_CONNECTED));
    }

    @Test
    public void backspaceGoesAsDeleteWhenTheConfigurationSaysSo() throws Exception {
        host = new HostServer();
        // With BSSendsDel=true in the configuration, the soft ← key sends DEL (0x7f) instead of
        // backspace.
        EmulationActivity session = startSession(host.port(), "BSSendsDel=true");
        awaitStatus(ConfigurationList.ConfigItemStatus.CONNECTED);
        tap(session, "a");
        tap(session, "\u2190");
        assertEquals("a\u007f", host.expect("a\u007f"));
    }

    @Test
    public void refusedConnectionShowsTheErrorAndHoldsTheEngineUntilConfirmed() throws Exception {
        // The refused connection shows an error dialog titled Error [111], and the row stays
        // NOT_CONNECTED.
        startSession(HostServer.closedPort());
        AlertDialog dialog = awaitNewDialog(null);
        assertNotNull(dialog);
        assertEquals("Error [111]", String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals(ConfigurationList.ConfigItemStatus.NOT_CONNECTED, ConfigurationList.getConfigItem(rowId).getStatus());

        // A task posted to the engine while the error dialog is open must not run within 200 ms.
        // After the positive button and one more empty engine task it must have run, so the engine
        // waits until the error is confirmed.
        AtomicReference<Boolean> ran = new AtomicReference<>(false);
        TEApplication.post(() -> ran.set(true));
        Thread.sleep(200);
        assertEquals(false, ran.get());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        runOnEngineThread(() -> { });
        assertEquals(true, ran.get());
    }

    @Test
    public void engineEntryAndYesNoDialogsWaitForTheAnswer() throws Exception {
        // The connection error is confirmed first, so only the dialogs opened later in this test
        // remain to be awaited.
        EmulationActivity session = startSession(HostServer.closedPort());
        press(awaitNewDialog(null), AlertDialog.BUTTON_POSITIVE);
        runOnEngineThread(() -> { });

        AtomicReference<String> entry = new AtomicReference<>();
        // getEntry is called by reflection on the engine with a title, a message, a button label
        // and true, and it returns only once the dialog is answered. With the text a:b and the
        // switch on, the result is 3:a:b: the typed text after a prefix and a colon.
        TEApplication.post(() -> entry.set(ReflectionHelpers.callStaticMethod(TEApplication.class, "getEntry",
                ClassParameter.from(String.class, "Password"), ClassParameter.from(String.class, "for clerk"),
                ClassParameter.from(String.class, "Save"), ClassParameter.from(boolean.class, true))));
        AlertDialog dialog = awaitNewDialog(null);
        ((android.widget.EditText) dialog.findViewById(R.id.promt_input)).setText("a:b");
        ((android.widget.Switch) dialog.findViewById(R.id.prompt_switch)).setChecked(true);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        runOnEngineThread(() -> { });
        assertEquals("3:a:b", entry.get());

        AtomicReference<Integer> answer = new AtomicReference<>();
        // showYesNo answered with the negative button must return 0.
        TEApplication.post(() -> answer.set(ReflectionHelpers.callStaticMethod(TEApplication.class, "showYesNo",
                ClassParameter.from(String.class, "Host key"), ClassParameter.from(String.class, "Trust it?"))));
        // The dialog shown before is passed so that the wait looks past it for the new one.
        AlertDialog yesNo = awaitNewDialog(dialog);
        press(yesNo, AlertDialog.BUTTON_NEGATIVE);
        runOnEngineThread(() -> { });
        assertEquals(Integer.valueOf(0), answer.get());

        // One Back press (key down and key up) reaches the dialog's handler once.
        AtomicInteger backs = new AtomicInteger();
        // A PromptDialog that shows only a message is opened on the session. Its onBackButton
        // counts calls, and the key down and key up of one Back press must add up to exactly 1.
        PromptDialog prompt = new PromptDialog();
        prompt.setFlags(EnumSet.of(PromptDialog.Flags.DIALOG_SHOW_MESSAGE));
        prompt.setMessage("Leave?");
        prompt.setEventHandler(new PromptDialog.EventHandler() {
            public void onUserAction(PromptDialog.PromptDialogResult result) { }
            public void onBackButton(PromptDialog shown) { backs.incrementAndGet(); }
        });
        prompt.open(session);
        AlertDialog back = awaitNewDialog(yesNo);
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, backs.get());
    }

    @Test
    public void sshAsksForTheHostKeyAndPasswordAndSavesItWhenAsked() throws Exception {
        // try-with-resources closes the SSH host however the test ends.
        try (SshHost ssh = new SshHost("clerk", "secret")) {
            // Port 0 is given to startSession while CommType=5 and SSHPort send the session to the
            // SSH host, and Username supplies the login.
            startSession(0, "CommType=5", "SSHPort=" + ssh.port(), "Username=clerk");
            // The host key prompt comes first and the password prompt second. Because the switch
            // is turned on with the password, it is saved.
            AlertDialog hostKey = awaitNewDialog(null);
            assertEquals("Host key", String.valueOf(shadowOf(hostKey).getTitle()));
            press(hostKey, AlertDialog.BUTTON_POSITIVE);
            AlertDialog password = awaitNewDialog(hostKey);
            ((android.widget.EditText) password.findViewById(R.id.promt_input)).setText("secret");
            ((android.widget.Switch) password.findViewById(R.id.prompt_switch)).setChecked(true);
            press(password, AlertDialog.BUTTON_POSITIVE);

            assertEquals(ConfigurationList.ConfigItemStatus.CONNECTED, awaitStatus(ConfigurationList.ConfigItemStatus.CONNECTED));
            // A key given straight to TEApplication.onKey must reach the SSH host as exactly x,
            // polled for up to 5 s.
            TEApplication.onKey('x');
            for (int i = 0; i < 500 && ssh.received.indexOf("x") < 0; i++)
                Thread.sleep(10);
            assertEquals("x", ssh.received.toString());
            // Since the switch was on, the active configuration holds a password hash that
            // CenKeyStore maps back to secret.
            String hash = CenConfigModel.GetActiveTPXConfiguration().getPasswordHash();
            assertEquals("secret", new CenKeyStore(org.robolectric.RuntimeEnvironment.getApplication()).getValue(hash));
        }
    }

    @Test
    public void softKeyboardShiftModes() throws Exception {
        host = new HostServer();
        EmulationActivity session = startSession(host.port());
        awaitStatus(ConfigurationList.ConfigItemStatus.CONNECTED);
        DalneMexKeyboard keyboard = session.findViewById(R.id.dalneMexKeyboard);
        assertEquals("letters", keyboard.getActiveKeyboardName());

        // Placed lower in its parent, the view still ends the keyboard at its own bottom.
        View split = session.findViewById(R.id.cenTELayoutView);
        split.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        split.layout(0, 100, 480, 900);
        assertEquals(800 - (int) (480 / 1.758f), keyboard.getTop());
        assertEquals(800, keyboard.getBottom());

        // Temporary shift: one shifted key, then back.
        tap(session, "\u21e7");
        assertEquals("shifted", keyboard.getActiveKeyboardName());
        tap(session, "Q");
        assertEquals("letters", keyboard.getActiveKeyboardName());

        // Locked shift: a second tap within 500 ms.
        tap(session, "\u21e7");
        tap(session, "\u21e7");
        tap(session, "W");
        tap(session, "E");
        assertEquals("shifted", keyboard.getActiveKeyboardName());
        tap(session, "\u21e7");
        assertEquals("letters", keyboard.getActiveKeyboardName());

        // A second tap after 500 ms returns instead of locking.
        tap(session, "\u21e7");
        // Idling 600 ms puts the second tap past the 500 ms window, so it returns to letters and
        // types nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        tap(session, "\u21e7");
        assertEquals("letters", keyboard.getActiveKeyboardName());

        // Long shift: keys pressed while shift is held stay shifted until it is released.
        View shift = softKey(session, "\u21e7");
        touch(shift, MotionEvent.ACTION_DOWN);
        tap(session, "R");
        tap(session, "T");
        assertEquals("shifted", keyboard.getActiveKeyboardName());
        touch(shift, MotionEvent.ACTION_UP);
        assertEquals("letters", keyboard.getActiveKeyboardName());

        // LOCK-type switch key.
        tap(session, "?123");
        tap(session, "1");
        assertEquals("symbols", keyboard.getActiveKeyboardName());
        tap(session, "ABC");
        assertEquals("letters", keyboard.getActiveKeyboardName());

        // Key repeat while held.
        View y = softKey(session, "y");
        touch(y, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        touch(y, MotionEvent.ACTION_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));

        // A touch that the system cancels (the notification shade pulled down) stops the repeat.
        View u = softKey(session, "u");
        touch(u, MotionEvent.ACTION_DOWN);
        touch(u, MotionEvent.ACTION_CANCEL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        tap(session, "i");

        // Every key typed in the test arrives in order: Q, W, E, R, T shifted, then 1, yyy, u and
        // i. The shift taps around the 500 ms window add nothing.
        assertEquals("QWERT1yyyui", host.expect("QWERT1yyyui"));
    }

    @Test
    public void tapOnTheScreenIsTracedAsAMousePress() throws Exception {
        EmulationActivity session = startSession(HostServer.closedPort());
        press(awaitNewDialog(null), AlertDialog.BUTTON_POSITIVE);
        CenTEView view = teView(session);
        // A down and an up at 30,40 on the emulator view, followed by an empty engine task, must
        // leave Mouse press 0 at 30,40 in debug.txt under the files folder.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 40, 0));
        runOnEngineThread(() -> { });
        String trace = new String(Files.readAllBytes(new File(filesDir(), "debug.txt").toPath()));
        assertTrue(trace, trace.contains("Mouse press 0 at 30,40"));
    }

    @Test
    public void hiddenAddressBarShowsTheListButtonAndTheMenuReturnsToTheList() throws Exception {
        // HideAddressBar=true hides the action bar and shows the list button. Both that button and
        // the configuration list menu item must start ConfigurationList.
        EmulationActivity session = startSession(HostServer.closedPort(), "HideAddressBar=true");
        press(awaitNewDialog(null), AlertDialog.BUTTON_POSITIVE);
        assertTrue(!session.getActionBar().isShowing());
        View button = session.findViewById(R.id.show_config_list_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(ConfigurationList.class.getName(), shadowOf(session).getNextStartedActivity().getComponent().getClassName());

        shadowOf(session).clickMenuItem(R.id.action_configuration_list);
        assertEquals(ConfigurationList.class.getName(), shadowOf(session).getNextStartedActivity().getComponent().getClassName());
    }
}
