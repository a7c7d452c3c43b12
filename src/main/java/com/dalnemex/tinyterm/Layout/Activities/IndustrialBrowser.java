/*
 * Hosts a web browser screen for the active configuration: a CenWebView loads the configured host
 * and gets five JavaScript bridge objects, and after each page load Century.js and then Startup.js
 * are injected. Barcode scans go to the scanning bridge, which passes the data to the page. The
 * web view is kept separate from the layout: each time the layout is rebuilt (on create, on
 * configuration change, or on a session reset), the view is removed from the old placeholder and
 * added to the new one. The static clearSession flag, set through setClearActiveBrowserSession,
 * makes the next onResume destroy and rebuild the web view. When the configuration hides the title
 * bar, the page controls bar slides away and reappears for a timed interval.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenFileManager;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.JSNativeCall.CenturyBase_JSModule;
import com.dalnemex.tinyterm.JSNativeCall.Printing_JSModule;
import com.dalnemex.tinyterm.JSNativeCall.Scanning_JSModule;
import com.dalnemex.tinyterm.JSNativeCall.Util_JSModule;
import com.dalnemex.tinyterm.JSNativeCall.WCI_JSModule;
import com.dalnemex.tinyterm.Layout.Views.CenWebView;
import com.dalnemex.tinyterm.R;
import com.dalnemex.tinyterm.Scanner.CenScannerManager;
import com.dalnemex.tinyterm.Scanner.CenScannerUtil;
import com.dalnemex.tinyterm.te.TEDebug;

import java.io.File;
import java.io.IOException;

/**
 * Activity Class for Industrial Browser
 */
public class IndustrialBrowser extends CenActivity {

    //**********************************************************************************************
    // Private Constants
    // **********************************************************************************************
    private static final long kPageControlsVisibilityDuration = 3500;
    /**
     * Both values are milliseconds. When the controls are shown, they slide in over 250 ms, stay
     * for 3500 ms, then slide out over 250 ms, about 4 s in all.
     */
    private static final long kAnimationDuration = 250;

    //**********************************************************************************************
    // Private Data Members
    //**********************************************************************************************
    private CenScannerManager mScannerManager = null;
    /**
     * True while a show or hide animation runs; toggleShowPageControls ignores taps while it is
     * set.
     */
    private boolean animating = false;
    private boolean pageControlsVisible = true;
    /**
     * Set by initializeUserInterface when the configuration hides the title bar; onPageFinished
     * reads it to hide the controls after each load.
     */
    private boolean shouldHideTitleBar = false;
    /**
     * Static, so it is shared by all instances of this activity. It is set from outside through
     * setClearActiveBrowserSession and consumed and cleared by the next onResume.
     */
    private static boolean clearSession = false;

    private CenWebView mWebView = null;
    private Util_JSModule mUtilModule = null;
    private Scanning_JSModule mScanningModule = null;
    private CenturyBase_JSModule mCenturyModule = null;
    private WCI_JSModule mWCIModule = null;
    private Printing_JSModule mPrintingModule = null;
    /**
     * Holds the latest intent from onNewIntent so that getIntent returns it instead of the
     * launching intent.
     */
    private Intent newIntent = null;

    //**********************************************************************************************
    // Activity Callback Functions
    //**********************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        CenTPXConfiguration config = CenConfigModel.GetActiveTPXConfiguration();
        // The web view is created before any layout exists, because initializeUserInterface
        // replaces the layout while the same view must survive.
        mWebView = initializeWebView();

        initializeUserInterface();
        initializeScanner(mWebView);
        // Must follow initializeUserInterface, because the placeholder only exists once the layout
        // is set.
        addWebView();

        mWebView.loadUrl(config.getHost());

        //Hide the Extra Browser Tab
        getActionBar().hide();
    }

    @Override
    public void onResume() {
        super.onResume();
        CenTPXConfiguration config = CenConfigModel.GetActiveTPXConfiguration();

        // A session reset throws away the page state. The flags go back to their start values, and
        // the layout and web view are both rebuilt.
        if (clearSession) {
          animating = false;
          pageControlsVisible = true;
          shouldHideTitleBar = false;

            // The view is detached from the current placeholder before it is destroyed.
            removeWebView();
            mWebView.destroy();
            // initializeWebView also creates new bridge objects. The scanner handler reads
            // mWebView and mScanningModule when each scan arrives, so it reaches the new ones
            // without being recreated.
            mWebView = initializeWebView();

            initializeUserInterface();
            addWebView();

            mWebView.loadUrl(config.getHost());

            clearSession = false;
        }

        CenScannerUtil.onResume(this, mScannerManager);
    }

    @Override
    public void onPause() {
        super.onPause();

        CenScannerUtil.onPause(mScannerManager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CenScannerUtil.onDestroy();
        mWebView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (CenScannerUtil.onKeyDown(mScannerManager, keyCode, keyEvent))
            return true;

        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        if (CenScannerUtil.onKeyUp(mScannerManager, keyCode, keyEvent))
            return true;

        return super.onKeyUp(keyCode, keyEvent);
    }

    /**
     * Handles onConfigurationChange () event. With new view depending on screen orientation
     * @param newConfiguration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        // This must come before the new layout is set. A view that still has its old parent cannot
        // be added to another one; addView would throw IllegalStateException.
        removeWebView();
        super.onConfigurationChanged(newConfiguration);

        //Init the new interface based on current layout
        initializeUserInterface();
        addWebView();
    }

    /**
     * Saves the current state of the web view
     * @param instanceState
     */
    @Override
    protected void onSaveInstanceState(Bundle instanceState) {
        super.onSaveInstanceState(instanceState);
        // The web view's history and state are stored in the same bundle as the activity state and
        // read back in onRestoreInstanceState.
        mWebView.saveState(instanceState);
    }

    /**
     * Restores the web view
     * @param savedInstanceState
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mWebView.restoreState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // The system back key is swallowed; page history is only reached through the onBack button
        // handler.
        return;
    }

    //**********************************************************************************************
    // Public Functions
    //**********************************************************************************************
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        overridePendingTransition(R.anim.slide_from_bottom, R.anim.slide_to_top);
        // The new intent is stored, not passed to setIntent, so getIntent below returns it.
        newIntent = intent;
    }

    @Override
    public Intent getIntent() {
        return newIntent != null ? newIntent : super.getIntent();
    }

    //**********************************************************************************************
    // Activity Functions
    //**********************************************************************************************
    /**
     * Initializes the screen layout with PageControls
     * Shows or hides the address bar according to the active configuration
     * Hides the progress bar
     */
    private void initializeUserInterface() {
        CenTPXConfiguration config = CenConfigModel.GetActiveTPXConfiguration();

        // Replacing the whole layout gives fresh ViewStubs on each call. A stub can be inflated
        // only once per layout.
        setContentView(R.layout.activity_industrial_browser);

        inflatePageControls(config);
        populateFields();

        // With a hidden title bar, only the switch button is shown here; the bar itself slides
        // away after the first page load.
        if (config.getHideTitleBar()) {
            showPageControlsSwitch();
            shouldHideTitleBar = true;
        } else {
            View view = findViewById(R.id.ib_page_controls);
            view.setVisibility(View.VISIBLE);
        }

        View urlLabel = findViewById(R.id.url_label);
        if (config.getHideAddressBar()) {
            // INVISIBLE, unlike GONE, keeps the label's space in the layout.
            urlLabel.setVisibility(View.INVISIBLE);
        }
        else {
            urlLabel.setVisibility(View.VISIBLE);
        }

        // Also resets the switch button's offset; see showProgressBar.
        hideProgressBar();
    }

    /**
     * Marks the configuration list item of this session as connected
     */
    private void connectAsActiveWebSession() {
        // If the newer intent has no index, the launching intent is tried. If neither has one, -1
        // is passed to getConfigItem.
        int modelId = getIntent().getIntExtra("ConfigItemModelIndex", -1);
        if (modelId == -1)
            modelId = super.getIntent().getIntExtra("ConfigItemModelIndex", modelId);
        ConfigurationList.ConfigItemModel cim = ConfigurationList.getConfigItem(modelId);
        cim.setStatus(ConfigurationList.ConfigItemStatus.CONNECTED);
    }

    private void inflatePageControls(CenTPXConfiguration config) {
        ViewStub stub;
        if (config.getHideTitleBar())
            stub = (ViewStub) findViewById(R.id.ib_controls_hidden_stub);
        else
            stub = (ViewStub) findViewById(R.id.ib_controls_visible_stub);
        // Only one of the two stubs is inflated; which one depends on the title bar setting.
        stub.inflate();
    }

    private void addWebView() {
        if (mWebView != null) {
            // Does nothing if there is no web view, and the view goes into whatever placeholder
            // the current layout holds.
            FrameLayout layout = (FrameLayout) findViewById(R.id.webViewPlaceholder);
            layout.addView(mWebView);
        }
    }

    private void removeWebView() {
        if (mWebView != null) {
            FrameLayout layout = (FrameLayout) findViewById(R.id.webViewPlaceholder);
            layout.removeView(mWebView);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private CenWebView initializeWebView() {
        CenWebView webView = new CenWebView(this);
        // JavaScript must be on for the bridge objects and the injected scripts to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Runs at every page start, so each navigation marks the session's list item as
                // CONNECTED again.
                connectAsActiveWebSession();
                showProgressBar();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Leaves the SSL error to the default WebViewClient behaviour.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                TextView urlLabel = (TextView) findViewById(R.id.url_label);
                urlLabel.setText(url);

                hideProgressBar();

                // Delay 0 hides the controls right after each load when the title bar is to be
                // hidden.
                if (shouldHideTitleBar)
                    hidePageControls(0);

                // These steps repeat for each finished page, because each new page starts with a
                // fresh script context. The barcode handler is named before the scripts are
                // injected.
                mScanningModule._setBarcodeDataHandler("Century.insertText");
                mWCIModule.OnStartup("");
                loadJavaScriptFiles((CenWebView)view);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the URL in the same view keeps every link
                // navigation inside this web view.
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.page_load_progress);
                progressBar.setProgress(progress);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Returning true marks the console message as handled after it is traced.
                TEDebug.trace(TEDebug.Masks.kTracePrint, "Console Message[%d]: %s\n", cm.lineNumber(), cm.message());
                return true;
            }
        });

        initializeWebViewModules(webView);
        return webView;
    }

    private void initializeWebViewModules(CenWebView webView) {
        // New bridge objects are made on each call, replacing the fields, so a rebuilt web view
        // never shares them with a destroyed one.
        mCenturyModule = new CenturyBase_JSModule();
        mUtilModule = new Util_JSModule();
        mScanningModule = new Scanning_JSModule();
        mWCIModule = new WCI_JSModule();
        mPrintingModule = new Printing_JSModule();
        mScanningModule.setWebView(webView);
        mCenturyModule.setWebView(webView);
        mWCIModule.setWebView(webView);
        mWCIModule.setPrintingModule(mPrintingModule);

        // These names are the global objects that page scripts use to reach each bridge.
        webView.addJavascriptInterface(mUtilModule, "CenturyUtil");
        webView.addJavascriptInterface(mScanningModule, "CenturyScanning");
        webView.addJavascriptInterface(mCenturyModule, "CenturyBase");
        webView.addJavascriptInterface(mWCIModule, "CenturyWCI");
        webView.addJavascriptInterface(mPrintingModule, "CenturyPrinting");
    }

    public static void setClearActiveBrowserSession() {
        // Takes effect at the next onResume of an instance, not immediately.
        clearSession = true;
    }

    public void loadJavaScriptFiles(CenWebView webView) {
        try {
            // Both files are read from the app's internal files directory.
            File centuryFile = new File(getFilesDir(), "js/Century.js");
            File startupFile = new File(getFilesDir(), "js/Startup.js");

            // Century.js runs before Startup.js. If reading either file throws, the scripts after
            // it are skipped and the exception is only printed.
            String script = CenFileManager.getContentsOfFile(centuryFile);
            webView.executeJavaScript(script);
            script = CenFileManager.getContentsOfFile(startupFile);
            webView.executeJavaScript(script);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void initializeScanner(CenWebView webView) {
        mScannerManager = CenScannerUtil.initializeScannerManager(this, new CenScannerManager.EventHandler() {
            @Override
            public void decodeSuccess(CenScannerManager.CenDecodeResult result) {
                // The setting is read at each scan and handed to the web view before the barcode
                // is processed, so a configuration change applies to the next scan.
                boolean scanSendsCR = CenConfigModel.GetActiveTPXConfiguration().getScanSendsCr();
                mWebView.setAppendCarriageReturn(scanSendsCR);
                mScanningModule.processBarcode(result.decodeData, result.ident);
            }

            @Override
            public void decodeFailure() {
            }
        });
    }

    //**********************************************************************************************
    // Event Functions
    //**********************************************************************************************
    public void onBack(View view) {
        if (mWebView != null) {
            mWebView.goBack();
        }
    }

    public void onForward(View view) {
        if (mWebView != null) {
            mWebView.goForward();
        }
    }

    public void onOpenConfiguration(View view) {
        Intent intent = new Intent(this, ConfigurationList.class);
        // REORDER_TO_FRONT brings an existing configuration list activity forward instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_top, R.anim.slide_to_bottom);
    }

    //**********************************************************************************************
    // Page Controls Functions
    //**********************************************************************************************
    //Create a delay in hiding the page controls.
    private ViewPropertyAnimator hidePageControls(long delay) {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.ib_page_controls);
        // The slide distance equals the layout's height parameter. Example: a height of 120 px
        // moves the bar to translationY -120, which is its own height upward.
        float translationY = layout.getLayoutParams().height;

        // setStartDelay lets showPageControls schedule the hide 3500 ms ahead through this same
        // method.
        return layout.animate()
                .translationY(-translationY)
                .setStartDelay(delay)
                .setDuration(kAnimationDuration)
                .setListener(new Animator.AnimatorListener() {
                    private boolean canceled;

                    @Override
                    public void onAnimationStart(Animator animation) {
                        canceled = false;
                        animating = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // After a cancel, the end callback still arrives; the flag keeps it from
                        // hiding the bar and changing the state flags.
                        if (!canceled) {
                            layout.setVisibility(View.GONE);
                            pageControlsVisible = false;
                            animating = false;
                            // Once the bar is gone, the switch button is shown again so the user
                            // can bring the controls back.
                            showPageControlsSwitch();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        canceled = true;
                    }
                });
    }


    private ViewPropertyAnimator showPageControls() {
        final LinearLayout layout = (LinearLayout) findViewById(R.id.ib_page_controls);

        return layout.animate()
                .translationY(0)
                .setDuration(kAnimationDuration)
                .setStartDelay(0)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The bar is made visible at the start so it can be seen while it slides
                        // back to translationY 0, and the switch is hidden in the meantime.
                        layout.setVisibility(View.VISIBLE);
                        hidePageControlsSwitch();
                        animating = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animating = false;
                        pageControlsVisible = true;
                        // Each completed show schedules its own hide after
                        // kPageControlsVisibilityDuration.
                        hidePageControls(kPageControlsVisibilityDuration);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
    }

    public void showPageControlsSwitch() {
        View view = findViewById(R.id.hide_page_controls_button);
        view.setVisibility(View.VISIBLE);
    }

    public void hidePageControlsSwitch() {
        View view = findViewById(R.id.hide_page_controls_button);
        view.setVisibility(View.GONE);
    }

    //Shows the page controls if they are hidden and not currently animating
    public void toggleShowPageControls(View view) {
        // A tap is ignored while an animation runs or while the controls are already visible.
        if (!animating && !pageControlsVisible) {
            showPageControls();
        }
    }

    //**********************************************************************************************
    // Toggle Progress Bar
    //**********************************************************************************************
    private void hideProgressBar() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.page_load_progress);
        Button hidePageControlsButton = (Button) findViewById(R.id.hide_page_controls_button);
        progressBar.setVisibility(View.GONE);
        hidePageControlsButton.setTranslationY(0);
    }

    private void showProgressBar() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.page_load_progress);
        Button hidePageControlsButton = (Button) findViewById(R.id.hide_page_controls_button);
        // Converts 16 dp to pixels for the screen's density; at a density of 2.0 the switch button
        // moves down 32 px while the progress bar is shown.
        float y = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        progressBar.setVisibility(View.VISIBLE);
        hidePageControlsButton.setTranslationY(y);
    }

    //**********************************************************************************************
    // Utility Methods
    //**********************************************************************************************
    private void populateFields() {
        CenTPXConfiguration config = CenConfigModel.GetActiveTPXConfiguration();
        TextView textView = (TextView) findViewById(R.id.url_label);
        // The label shows the configured host until onPageFinished replaces it with the loaded
        // URL.
        textView.setText(config.getHost());
    }
}
