/*
 * Types text into the page as synthetic key events and runs JavaScript through javascript: URLs.
 * invoke builds a call expression from a function name and its arguments, then runs it the same
 * way.
 */
package com.dalnemex.tinyterm.Layout.Views;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

public class CenWebView extends WebView {
    /**
     * A one-shot flag: the next insertText ends with a carriage return and then clears it.
     */
    private boolean appendCarriageReturn = false;

    public CenWebView(Context context) {
        super(context);
    }

    public CenWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAppendCarriageReturn(boolean appendCarriageReturn) {
        this.appendCarriageReturn = appendCarriageReturn;
    }

    public void insertText(String str) {
        for (int i = 0; i < str.length(); i++) {
            String s = "" + str.charAt(i);
            // Each character is sent as its own event, built with the KeyEvent constructor that
            // takes a string of characters.
            KeyEvent keyEvent = new KeyEvent(SystemClock.uptimeMillis(), s, 0, 0);
            this.dispatchKeyEvent(keyEvent);
        }

        if (appendCarriageReturn) {
            KeyEvent keyEvent = new KeyEvent(SystemClock.uptimeMillis(), "\r", 0, 0);
            this.dispatchKeyEvent(keyEvent);
            appendCarriageReturn = false;
        }
    }

    public void executeJavaScript(String string) {
        // Runs the script through a javascript: URL. The URL is percent-decoded before it runs,
        // so each '%' is encoded to reach the script as given.
        this.loadUrl("javascript:" + string.replace("%", "%25"));
    }

    /**
     * String arguments are quoted and escaped, and any other argument is inserted through string
     * concatenation. For example, invoke("f", "a\"b", 3) runs f("a\"b", 3);
     */
    public void invoke(String name, Object... parameters) {
        String params = "";

        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i] instanceof String) {
                // Escape the value so it stays a single JavaScript string literal
                String escaped = ((String) parameters[i])
                        .replace("\\", "\\\\")
                        .replace("\"", "\\\"")
                        .replace("\n", "\\n")
                        .replace("\r", "\\r");
                params += "\"" + escaped + "\"";
            } else {
                params += parameters[i];
            }

            // The separator goes between arguments only, so no arguments produce name();
            if (i < parameters.length - 1) params += ", ";
        }
        String string = name + "(" + params + ");";
        executeJavaScript(string);
    }
}
