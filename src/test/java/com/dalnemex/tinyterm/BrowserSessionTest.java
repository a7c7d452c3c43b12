/*
 * Drives an industrial-browser session under Robolectric with the RecordingWebView shadow. Each
 * test writes a browser configuration, lets the launcher load it, and presses connect on its
 * detail screen to start IndustrialBrowser. The test then plays the host's part by calling the
 * WebViewClient and WebChromeClient callbacks directly. The tests check the row's status in
 * ConfigurationList, the scripts injected after a page finishes, scan broadcasts reaching the
 * page, the timing of the hidden page controls, navigation, console tracing and a fresh web view
 * after a disconnect. The detail activity is kept in a field so the last test can disconnect
 * through it.
 */
package com.dalnemex.tinyterm;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalnemex.tinyterm.JSNativeCall.CenturyBase_JSModule;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationBrowserDetail;
import com.dalnemex.tinyterm.Layout.Activities.ConfigurationList;
import com.dalnemex.tinyterm.Layout.Activities.IndustrialBrowser;
import com.dalnemex.tinyterm.Layout.Views.CenWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BrowserSessionTest extends AppTestSupport {
    private static final String kUrl = "http://intranet.example/app";
    /**
     * This is this class's own field, set by startBrowser, and separate from the inherited
     * AppTestSupport.rowId; it keys ConfigurationList.getConfigItem.
     */
    private int rowId;
    private ConfigurationBrowserDetail detail;

    /** Connects a saved browser configuration from its detail screen, as the list opens it. */
    private ActivityController<IndustrialBrowser> startBrowser(String... settings) throws Exception {
        // The configuration holds two fixed lines plus the caller's settings; for example, two
        // settings give four lines after the FileName line that writeConfiguration adds.
        String[] lines = new String[settings.length + 2];
        lines[0] = "ConfigType=CONFIGURE_IB";
        lines[1] = "Host=" + kUrl;
        System.arraycopy(settings, 0, lines, 2, settings.length);
        writeConfiguration("web.tpx", lines);
        // Starting the launcher loads the tpxconfigs folder, so the single file written above
        // becomes row 0.
        startLauncher();
        rowId = ConfigurationList.getConfigItemFromIndex(0).getId();
        // The detail screen works on the active configuration, so it is selected before the screen
        // is built.
        CenConfigModel.SetActiveTPXConfiguration(0);
        detail = Robolectric.buildActivity(ConfigurationBrowserDetail.class,
                new Intent().putExtra("ConfigItemModelIndex", rowId)).setup().get();
        // startNext fails the test unless this tap started IndustrialBrowser, and it builds that
        // activity from the recorded intent.
        shadowOf(detail).clickMenuItem(R.id.config_action_connect);
        return startNext(detail, IndustrialBrowser.class);
    }

    private static CenWebView webView(IndustrialBrowser browser) {
        // The browser puts its CenWebView as the first child of this frame; after a reconnect a
        // different view sits there, which the last test checks.
        return (CenWebView) ((FrameLayout) browser.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
    }

    /** The host's part: the page loads and finishes. */
    private static void loadPage(IndustrialBrowser browser) {
        CenWebView view = webView(browser);
        // Robolectric's WebView loads nothing, so the page's start and finish are signalled by
        // calling the client directly.
        shadowOf(view).getWebViewClient().onPageStarted(view, kUrl, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, kUrl);
        idleMain();
    }

    private static String script(String name) throws Exception {
        // The expected javascript: URL is built from the copied asset itself, so the comparison is
        // byte for byte.
        return new String(Files.readAllBytes(new File(filesDir(), "js/" + name).toPath()), "UTF-8");
    }

    @Test
    public void sessionLoadsTheUrlMarksItsRowAndInjectsThePageScripts() throws Exception {
        IndustrialBrowser browser = startBrowser().get();
        CenWebView view = webView(browser);
        // Setting up the activity already loads the configured Host URL and marks the row
        // CONNECTED.
        assertEquals(kUrl, shadowOf(view).getLastLoadedUrl());
        assertEquals(ConfigurationList.ConfigItemStatus.CONNECTED, ConfigurationList.getConfigItem(rowId).getStatus());

        // The status is reset so the next assertion proves that onPageStarted alone marks the row
        // CONNECTED again.
        ConfigurationList.getConfigItem(rowId).setStatus(ConfigurationList.ConfigItemStatus.NOT_CONNECTED);
        shadowOf(view).getWebViewClient().onPageStarted(view, kUrl, null);
        assertEquals(ConfigurationList.ConfigItemStatus.CONNECTED, ConfigurationList.getConfigItem(rowId).getStatus());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.page_load_progress).getVisibility());

        // The address label takes the URL of the page that finished, not the configured one.
        shadowOf(view).getWebViewClient().onPageFinished(view, kUrl + "/home");
        assertEquals(kUrl + "/home", ((TextView) browser.findViewById(R.id.url_label)).getText().toString());
        assertEquals(View.GONE, browser.findViewById(R.id.page_load_progress).getVisibility());
        // While Startup.js exists it is the last script loaded after a page finishes; once it is
        // deleted, Century.js is the last one.
        assertEquals("javascript:" + script("Startup.js"), shadowOf(view).getLastLoadedUrl());
        new File(filesDir(), "js/Startup.js").delete();
        shadowOf(view).getWebViewClient().onPageFinished(view, kUrl);
        assertEquals("javascript:" + script("Century.js"), shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void scanReachesThePageAndItsTextIsTypedWithACarriageReturn() throws Exception {
        // The device identity is set before the session starts; the broadcasts below carry the
        // datawedge data_string and label_type extras.
        ShadowBuild.setManufacturer("Motorola Solutions");
        ShadowBuild.setModel("MC40N0");
        IndustrialBrowser browser = startBrowser("ScanSendsCr=true").get();
        loadPage(browser);
        CenWebView view = webView(browser);

        // The intent needs the app's ACTION_SCAN action and BARCODE_SCANNING category; the label
        // type is shortened, for example LABEL-TYPE-EAN13 to "EAN13" and LABEL-TYPE-QRCODE to
        // "QR".
        browser.sendBroadcast(new Intent("com.dalnemex.tinyterm.ACTION_SCAN")
                .addCategory("com.dalnemex.tinyterm.BARCODE_SCANNING")
                .putExtra("com.motorolasolutions.emdk.datawedge.data_string", "4006381333931")
                .putExtra("com.motorolasolutions.emdk.datawedge.label_type", "LABEL-TYPE-EAN13"));
        idleMain();
        assertEquals("javascript:Century.insertText(\"4006381333931\", \"EAN13\");", shadowOf(view).getLastLoadedUrl());

        // The javascript: URL is percent-decoded before it runs: the page gets the text as scanned.
        browser.sendBroadcast(new Intent("com.dalnemex.tinyterm.ACTION_SCAN")
                .addCategory("com.dalnemex.tinyterm.BARCODE_SCANNING")
                .putExtra("com.motorolasolutions.emdk.datawedge.data_string", "http://plant.test/item?name=pump%20seal")
                .putExtra("com.motorolasolutions.emdk.datawedge.label_type", "LABEL-TYPE-QRCODE"));
        idleMain();
        // Decoding once gives back the scanned text with its literal %20, so the app encodes the
        // text before building the javascript: URL.
        assertEquals("javascript:Century.insertText(\"http://plant.test/item?name=pump%20seal\", \"QR\");",
                Uri.decode(shadowOf(view).getLastLoadedUrl()));

        // `typed` is static and outlives earlier calls, so it is emptied before the measured
        // insert.
        RecordingWebView.typed.setLength(0);
        // The page reaches native code through the JavaScript interface registered under the name
        // CenturyBase.
        CenturyBase_JSModule bridge = (CenturyBase_JSModule) shadowOf(view).getJavascriptInterface("CenturyBase");
        bridge.insertText("4006381333931");
        idleMain();
        // Because the configuration set ScanSendsCr=true, the typed text ends in a carriage
        // return.
        assertEquals("4006381333931\r", RecordingWebView.typed.toString());
    }

    @Test
    public void hiddenTitleBarHidesThePageControlsUntilTheToggle() throws Exception {
        IndustrialBrowser browser = startBrowser("HideTitleBar=true", "HideAddressBar=true").get();
        // With the address bar hidden, the URL label is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, browser.findViewById(R.id.url_label).getVisibility());
        loadPage(browser);
        // The main looper's clock moves 300 ms so the delayed hiding of the page controls runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View controls = browser.findViewById(R.id.ib_page_controls);
        View toggle = browser.findViewById(R.id.hide_page_controls_button);
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(View.VISIBLE, toggle.getVisibility());

        toggle.performClick();
        boolean shown = false;
        // Tasks run one at a time and stop as soon as the controls show, at most 1000 tasks, so
        // the check happens before the delayed re-hide fires.
        for (int i = 0; i < 1000 && !shown; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            shown = controls.getVisibility() == View.VISIBLE;
        }
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(View.GONE, toggle.getVisibility());
        // After four seconds of looper time the controls hide again and the toggle comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(View.VISIBLE, toggle.getVisibility());
    }

    @Test
    public void pageControlsConsoleTraceAndAFreshSessionAfterDisconnect() throws Exception {
        ActivityController<IndustrialBrowser> controller = startBrowser();
        IndustrialBrowser browser = controller.get();
        CenWebView first = webView(browser);
        // Two history entries give both back and forward somewhere to go; the shadow counts each
        // call.
        shadowOf(first).pushEntryToHistory(kUrl);
        shadowOf(first).pushEntryToHistory(kUrl + "/next");
        browser.onBack(null);
        browser.onForward(null);
        assertEquals(1, shadowOf(first).getGoBackInvocations());
        assertEquals(1, shadowOf(first).getGoForwardInvocations());
        browser.onOpenConfiguration(null);
        assertEquals(ConfigurationList.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());

        // Console messages are appended to debug.txt in the files directory, with the source line
        // number in brackets.
        shadowOf(first).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("page says hi", "app.js", 7, ConsoleMessage.MessageLevel.LOG));
        String trace = new String(Files.readAllBytes(new File(filesDir(), "debug.txt").toPath()));
        assertTrue(trace, trace.contains("Console Message[7]: page says hi"));

        // Only pausing leaves the session open, so the launcher's second menu item is visible, and
        // action_show_emulation returns to IndustrialBrowser.
        controller.pause();
        ConfigurationList list = startLauncher().get();
        assertTrue(optionsMenu(list).getItem(1).isVisible());
        shadowOf(list).clickMenuItem(R.id.action_show_emulation);
        assertEquals(IndustrialBrowser.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // Disconnecting from the detail screen marks the row NOT_CONNECTED and goes back to the
        // list.
        shadowOf(detail).clickMenuItem(R.id.config_action_disconnect);
        assertEquals(ConfigurationList.ConfigItemStatus.NOT_CONNECTED, ConfigurationList.getConfigItem(rowId).getStatus());
        assertEquals(ConfigurationList.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // Resuming after the disconnect replaces the CenWebView and loads the configured URL again
        // in the new view.
        controller.resume();
        assertNotSame(first, webView(browser));
        assertEquals(kUrl, shadowOf(webView(browser)).getLastLoadedUrl());
    }
}
