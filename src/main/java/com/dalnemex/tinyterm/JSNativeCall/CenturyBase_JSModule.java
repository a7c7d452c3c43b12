package com.dalnemex.tinyterm.JSNativeCall;

import android.webkit.JavascriptInterface;

import com.dalnemex.tinyterm.Layout.Views.CenWebView;

/**
 * The page's "CenturyBase" bridge: Century.insertText types text into the focused field through it.
 */
public class CenturyBase_JSModule {
    private CenWebView mWebView;

    public void setWebView(CenWebView webView) {
        mWebView = webView;
    }

    /**
     * Called from the page's JavaScript thread; the keys are dispatched on the UI thread.
     */
    @JavascriptInterface
    public void insertText(final String text) {
        if (mWebView == null || text == null)
            return;

        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.insertText(text);
            }
        });
    }
}
