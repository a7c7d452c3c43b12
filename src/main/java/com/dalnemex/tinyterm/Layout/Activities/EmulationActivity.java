/*
 * Runs a terminal emulation screen for the active configuration: onCreate builds the layout,
 * scanner and soft keyboard, and onResume connects the configuration when the launching intent
 * asks for it. connectEmulator registers a connection callback that sets the CONNECTED or
 * NOT_CONNECTED status of one configuration list item, chosen by an index passed in the intent.
 * Scanned barcodes go through TEApplication.onBarcodeData, with a carriage return added when the
 * configuration asks for one. Key events reach CenScannerUtil first, and the scanner manager is
 * handed to it on resume and pause.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.dalnemex.tinyterm.CenConfigModel;
import com.dalnemex.tinyterm.CenTPXConfiguration;
import com.dalnemex.tinyterm.Layout.Views.CenCustomEmulationView;
import com.dalnemex.tinyterm.Layout.Views.DalneMexKeyboard;
import com.dalnemex.tinyterm.R;
import com.dalnemex.tinyterm.Scanner.CenScannerManager;
import com.dalnemex.tinyterm.Scanner.CenScannerUtil;
import com.dalnemex.tinyterm.te.TEApplication;

/**
 * Activity that is responsible for emulation
 */
public class EmulationActivity extends CenFragmentActivity {
    //**********************************************************************************************
    //Private Data Members
    //**********************************************************************************************
    private CenScannerManager mScannerManager;

    //**********************************************************************************************
    // Activity Callbacks
    //**********************************************************************************************
    /**
     * Initializes scanner, keyboard, retrieves active configuration and puts in fullscreen mode.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emulation);

        // The active configuration is read once here to decide the action bar state;
        // connectEmulator reads it again on each resume.
        CenTPXConfiguration tpx = CenConfigModel.GetActiveTPXConfiguration();

        //Address bar is set hidden in configuration: hide the action bar and show the config list button
        if (tpx.getHideAddressBar()) {
            // With the action bar hidden, its options menu is unreachable, so the layout's button
            // becomes the way to open the configuration list.
            getActionBar().hide();
            findViewById(R.id.show_config_list_button).setVisibility(View.VISIBLE);
        }

        // The manager is kept in a field because the resume, pause and key callbacks all pass it
        // to CenScannerUtil.
        mScannerManager = initializeScanner();
        initializeKeyboard();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Connects the emulator if a new session is activated and has not made a connection
     * Sets the dialog context for user prompting
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, but connectEmulator only connects when the intent asks and the
        // list item is not already connected.
        connectEmulator();

        CenScannerUtil.onResume(this, mScannerManager);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with setDialogContext(this) in connectEmulator, so from pause until the next
        // resume the application holds no dialog context.
        TEApplication.setDialogContext(null);

        CenScannerUtil.onPause(mScannerManager);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        CenScannerUtil.onDestroy();
    }

    /**
     * Recreates the content view with updated layout dependent on new screen orientation
     * @param newConfiguration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);

        // Inflating the layout again replaces the keyboard and emulation views, so the button
        // visibility and the keyboard loading must both be redone. The hidden action bar is left
        // as it is.
        setContentView(R.layout.activity_emulation);
        CenTPXConfiguration tpx = CenConfigModel.GetActiveTPXConfiguration();
        if (tpx.getHideAddressBar())
            findViewById(R.id.show_config_list_button).setVisibility(View.VISIBLE);

        initializeKeyboard();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.emulation, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.action_configuration_list:
                // The view argument is never read, so null is passed from the menu path.
                showConfigurationList(null);
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }


        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The scanner gets the key first; when it reports the key as handled, the activity's
        // default handling is skipped.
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

    //**********************************************************************************************
    // Scanner
    //**********************************************************************************************
    private CenScannerManager initializeScanner() {
        CenScannerManager scannerManager = CenScannerUtil.initializeScannerManager(this, new CenScannerManager.EventHandler() {
            @Override
            public void decodeSuccess(CenScannerManager.CenDecodeResult result) {
                String data = result.decodeData;
                // The configuration is read at each scan, so a change of active configuration
                // applies to the next scan without recreating the handler.
                CenTPXConfiguration tpxConfig = CenConfigModel.GetActiveTPXConfiguration();

                // Example: decoded data "ABC123" with scanSendsCr on is sent as "ABC123\r"; with
                // it off it is sent unchanged.
                if (tpxConfig.getScanSendsCr())
                    data += '\r';

                TEApplication.onBarcodeData(data);
            }

            @Override
            public void decodeFailure() {
            }
        });
        return scannerManager;
    }


    //**********************************************************************************************
    // Keyboard
    //**********************************************************************************************
    /**
     * Initializes the softkeyboard
     * Loads the keyboard once, after the first layout pass has measured it
     */
    private void initializeKeyboard() {
        CenCustomEmulationView layoutView = (CenCustomEmulationView) findViewById(R.id.cenTELayoutView);
        // A global layout listener fires on every layout pass of the tree and is never removed
        // here; each call to initializeKeyboard adds a new one on the freshly inflated view.
        layoutView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Per-listener flag, so the keyboard is loaded only on the first layout pass after
            // this call.
            boolean initialized = false;

            @Override
            public void onGlobalLayout() {
                if (!initialized) {
                    DalneMexKeyboard dalneMexKeyboard = (DalneMexKeyboard) findViewById(R.id.dalneMexKeyboard);
                    // Measured sizes are 0 until the first layout, which is why they are read
                    // inside the layout callback and not right after setContentView.
                    int keyboardWidth = dalneMexKeyboard.getMeasuredWidth();
                    int keyboardHeight = dalneMexKeyboard.getMeasuredHeight();
                    dalneMexKeyboard.loadKeyboard(keyboardWidth, keyboardHeight);
                    dalneMexKeyboard.displayDefaultKeyboard();
                    initialized = true;
                }
            }
        });
    }


    //**********************************************************************************************
    // Activity Functions
    //**********************************************************************************************
    /**
     * Sets the dialog context and, if requested and not yet connected, connects the active configuration
     * with a callback that tracks the connection status of its configuration list item
     */
    private void connectEmulator() {
        // Set first, so the application has a dialog context even when no connection is made.
        TEApplication.setDialogContext(this);

        CenTPXConfiguration tpx = CenConfigModel.GetActiveTPXConfiguration();

        getActionBar().setTitle(tpx.getConfigTitle());

        // A missing index gives -1, which means there is no list item to track, and then no
        // connection is made.
        boolean shouldConnect = getIntent().getBooleanExtra("ConnectToActiveConfig", false);
        final int modelId = getIntent().getIntExtra("ConfigItemModelIndex", -1);
        if (shouldConnect && modelId != -1) {
            ConfigurationList.ConfigItemModel configItem = ConfigurationList.getConfigItem(modelId);
            // Skipping an item already CONNECTED keeps later resumes of the same intent from
            // connecting again.
            if (configItem.getStatus() != ConfigurationList.ConfigItemStatus.CONNECTED) {
                // The callback is registered before Connect() so that connect and disconnect
                // events from this connection reach it.
                TEApplication.setConnectionCallback(new TEApplication.ConnectionCallback() {
                    @Override
                    public void onConnect() {
                        if (modelId != -1) {
                            // The item is looked up again when the event arrives, and null is
                            // tolerated, instead of reusing the item found above.
                            ConfigurationList.ConfigItemModel configItem = ConfigurationList.getConfigItem(modelId);
                            if (configItem != null) {
                                configItem.setStatus(ConfigurationList.ConfigItemStatus.CONNECTED);
                            }
                        }
                    }

                    @Override
                    public void onDisconnect() {
                        if (modelId != -1) {
                            ConfigurationList.ConfigItemModel configItem = ConfigurationList.getConfigItem(modelId);
                            if (configItem != null) {
                                configItem.setStatus(ConfigurationList.ConfigItemStatus.NOT_CONNECTED);
                            }
                        }
                    }
                });

                tpx.Connect();
            }
        }
    }

    /**
     * Starts the ConfigurationList activity with animation.
     * @param view
     */
    public void showConfigurationList(View view) {
        Intent intent = new Intent(this, ConfigurationList.class);
        startActivity(intent);
        // Replaces the default transition with a slide for the configuration list screen.
        overridePendingTransition(R.anim.slide_from_top, R.anim.slide_to_bottom);
    }
}
