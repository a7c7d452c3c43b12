package com.dalnemex.tinyterm;

import android.view.KeyEvent;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Records what Robolectric's WebView drops: the keys typed into the page and cache clearing. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    static final StringBuilder typed = new StringBuilder();
    static boolean cacheClearedWithFiles;

    @Implementation
    protected boolean dispatchKeyEvent(KeyEvent event) {
        typed.append(event.getCharacters());
        return true;
    }

    @Implementation
    protected void clearCache(boolean includeDiskFiles) {
        cacheClearedWithFiles = includeDiskFiles;
    }
}
