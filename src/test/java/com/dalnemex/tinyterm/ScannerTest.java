package com.dalnemex.tinyterm;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList;
import com.dalnemex.tinyterm.Layout.Activities.EmulationActivity;
import com.honeywell.decodemanager.DecodeManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest extends AppTestSupport {
    private HostServer host;

    @After
    public void cleanUp() throws Exception {
        DecodeManager.presentBarcode(null);
        if (host != null)
            host.close();
    }

    private EmulationActivity connectedSession(String... settings) throws Exception {
        host = new HostServer();
        EmulationActivity session = startSession(host.port(), settings);
        assertEquals(ConfigurationList.ConfigItemStatus.CONNECTED, awaitStatus(ConfigurationList.ConfigItemStatus.CONNECTED));
        return session;
    }

    private static void dataWedgeScan(EmulationActivity session, String data) {
        session.sendBroadcast(new Intent("com.dalnemex.tinyterm.ACTION_SCAN")
                .addCategory("com.dalnemex.tinyterm.BARCODE_SCANNING")
                .putExtra("com.motorolasolutions.emdk.datawedge.data_string", data)
                .putExtra("com.motorolasolutions.emdk.datawedge.label_type", "LABEL-TYPE-CODE128"));
        idleMain();
    }

    /**
     * The Dolphin's scan key, which has no key code of its own, as the activity receives it. (When
     * the terminal view has the focus, its key listener takes every key press first.)
     */
    private static boolean scanKey(EmulationActivity session, int action) {
        long now = SystemClock.uptimeMillis();
        KeyEvent event = new KeyEvent(now, now, action, KeyEvent.KEYCODE_UNKNOWN, 0, 0, 0, 0x94);
        return action == KeyEvent.ACTION_DOWN ? session.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, event)
                : session.onKeyUp(KeyEvent.KEYCODE_UNKNOWN, event);
    }

    private static boolean played(int sound) {
        SoundPool pool = ReflectionHelpers.getStaticField(CenSoundManager.class, "soundPool");
        return shadowOf(pool).wasResourcePlayed(sound);
    }

    @Test
    public void motorolaDataWedgeScanIsTypedIntoTheSessionWithACarriageReturn() throws Exception {
        ShadowBuild.setManufacturer("Motorola Solutions");
        ShadowBuild.setModel("MC40N0");
        EmulationActivity session = connectedSession("ScanSendsCr=true");

        dataWedgeScan(session, "PALLET-0042");

        assertEquals("PALLET-0042\r", host.expect("PALLET-0042\r"));
        assertEquals("C128", com.dalnemex.tinyterm.Scanner.CenVendorScannerSupport.getCenturySymbologyIdentifier("LABEL-TYPE-CODE128"));
    }

    @Test
    public void honeywellScanKeyDecodesAPresentedBarcodeAndBeeps() throws Exception {
        ShadowBuild.setManufacturer("Foxconn");
        ShadowBuild.setModel("Dolphin 70e Black");
        EmulationActivity session = connectedSession();
        idleMain();

        DecodeManager.presentBarcode("ITEM-7");
        assertTrue(scanKey(session, KeyEvent.ACTION_DOWN));
        idleMain();
        assertTrue(scanKey(session, KeyEvent.ACTION_UP));

        assertEquals("ITEM-7", host.expect("ITEM-7"));
        assertTrue(played(R.raw.beep));
        assertFalse(played(R.raw.buzz));
    }

    @Test
    public void honeywellDecodeWithNothingInFrontEndsInFailureAndBuzzes() throws Exception {
        ShadowBuild.setManufacturer("Foxconn");
        ShadowBuild.setModel("Dolphin 70e Black");
        EmulationActivity session = connectedSession();

        scanKey(session, KeyEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        scanKey(session, KeyEvent.ACTION_UP);

        assertTrue(played(R.raw.buzz));
        assertFalse(played(R.raw.beep));
    }

    @Test
    public void otherDevicesHaveNoScannerAndKeysPassThrough() throws Exception {
        EmulationActivity session = connectedSession();
        DecodeManager.presentBarcode("ITEM-7");

        assertFalse(scanKey(session, KeyEvent.ACTION_DOWN));
        dataWedgeScan(session, "PALLET-0042");
        Thread.sleep(200);

        assertEquals("", host.expect(""));
        assertEquals(null, ReflectionHelpers.getStaticField(CenSoundManager.class, "soundPool"));
    }
}
