package com.dalnemex.tinyterm.JSNativeCall;

import com.dalnemex.tinyterm.Layout.Views.CenWebView;

/**
 * Hands barcode scans to the page function named by _setBarcodeDataHandler.
 */
public class Scanning_JSModule {
    private CenWebView mWebView;
    private String mBarcodeDataHandler;

    public void setWebView(CenWebView webView) {
        mWebView = webView;
    }

    public void _setBarcodeDataHandler(String handlerName) {
        mBarcodeDataHandler = handlerName;
    }

    /**
     * Calls the page's handler with (data, ident) on the UI thread; without a handler the scan is
     * dropped.
     */
    public void processBarcode(final String data, final String ident) {
        final String handler = mBarcodeDataHandler;
        if (mWebView == null || handler == null)
            return;

        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.invoke(handler, data, ident);
            }
        });
    }
}
