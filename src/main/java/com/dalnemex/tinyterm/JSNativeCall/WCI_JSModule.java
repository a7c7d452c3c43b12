/*
 * Runs a page's startup script in the CenWebView set on it, by posting the call to the view.
 */
package com.dalnemex.tinyterm.JSNativeCall;

import com.dalnemex.tinyterm.Layout.Views.CenWebView;

/**
 * Runs the per-page startup script.
 */
public class WCI_JSModule {
    private CenWebView mWebView;
    private Printing_JSModule mPrintingModule;

    public void setWebView(CenWebView webView) {
        mWebView = webView;
    }

    public void setPrintingModule(Printing_JSModule printingModule) {
        mPrintingModule = printingModule;
    }

    /**
     * An empty script does nothing.
     */
    public void OnStartup(final String script) {
        if (mWebView == null || script == null || script.isEmpty())
            return;

        // Posting runs the script on the view's UI thread, whichever thread calls OnStartup; with
        // no view set, the script is dropped.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.executeJavaScript(script);
            }
        });
    }
}
