/*
 * A soft key that either sends its key value to TEApplication or switches the layout that
 * DalneMexKeyboard shows. Shift handling is a state machine held in static fields shared by every
 * key. The states are DEFAULT, ALT for a one-shot shift, ALT_LOCK after the same shift key is
 * tapped twice within 500 ms, and ALT_LONG when another key is pressed while the shift key is
 * still held. Keys with a non-zero value repeat through a timer while held.
 */
package com.dalnemex.tinyterm.Layout.Views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.dalnemex.tinyterm.CenTimer;
import com.dalnemex.tinyterm.te.CenKeyModel;
import com.dalnemex.tinyterm.te.TEApplication;

public class DalneMexKey extends View {

    protected enum KeyboardMode {
        DEFAULT,
        ALT,
        ALT_LOCK,
        ALT_LONG
    }

    protected final CenKeyModel keyModel;
    protected final DalneMexKeyboard keyboard;

    /**
     * Static, so all keys share one mode. restoreKeyboard names the layout to return to, and
     * timestamp records when ALT began, for spotting a double tap.
     */
    protected static KeyboardMode keyboardMode = KeyboardMode.DEFAULT;
    protected static String restoreKeyboard;
    protected static long timestamp = 0;

    /**
     * Shared across keys, so a press on one key can see that another key, such as a shift key, is
     * still down.
     */
    protected static boolean keyIsDown = false;
    protected boolean keyPressed = false; // Used only to visually indicate that the key is down

    private CenTimer keyTimer = new CenTimer();

    protected DalneMexKey(Context context) {
        super(context);
        keyModel = null;
        keyboard = null;
    }

    public DalneMexKey(Context context, CenKeyModel model, DalneMexKeyboard keyboard) {
        super(context);

        this.keyModel = model;
        this.keyboard = keyboard;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        boolean handled;

        // A key pressed while a shift key is still held down turns the temporary shift into a long shift,
        // which is released when the shift key goes up.
        if(motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if(keyboardMode == KeyboardMode.ALT && keyIsDown) keyboardMode = KeyboardMode.ALT_LONG;

            if (keyModel.getKeyValue() != 0) {
                // Only value keys repeat, through the timer, until release stops it. Shift keys
                // have value 0 and do not repeat.
                keyTimer.scheduleWithInterval(500, 300, new Runnable() {
                    public void run() {
                        handleKeyAction();
                    }
                });
            }
            // The first action fires at once on press, separate from the timer.
            handleKeyAction();

            keyIsDown = true;
            keyPressed = true;
            invalidate();
            handled = true;
        }
        else if(motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // A long shift ends when the shift key that started it goes up. A cancelled touch
            // ends the press the same way.
            if(keyboardMode == KeyboardMode.ALT_LONG && keyModel.getShiftId().equals(keyboard.getActiveKeyboardName())) {
                // The key going up must be the one whose shift id names the active layout.
                // Releasing any other key leaves the long shift in place.
                resetKeyboard();
            }

            keyTimer.stop();
            keyIsDown = false;
            keyPressed = false;
            invalidate();
            handled = true;
        }
        else {
            handled = super.onTouchEvent(motionEvent);
        }

        return handled;
    }

    private void handleKeyAction() {
        int keyValue = keyModel.getKeyValue();
        // A key value of 0 marks a shift key here. After a value is sent during a one-shot shift,
        // the saved layout returns. ALT_LONG is left unchanged until the shift key goes up.
        if (keyValue != 0) {
            TEApplication.onKey(keyValue);

            if (keyboardMode == KeyboardMode.ALT) {
                resetKeyboard();
            }
        } else if (keyboardMode == KeyboardMode.DEFAULT) {
            // A locking shift key switches the layout but stays in DEFAULT, so its layout remains
            // until another shift key is used.
            if (keyModel.getShiftLock() != CenKeyModel.ShiftLockStatus.LOCK) {
                keyboardMode = KeyboardMode.ALT;
                restoreKeyboard = keyboard.getActiveKeyboardName();
                timestamp = System.currentTimeMillis();
            }
            keyboard.displayKeyboard(keyModel.getShiftTo());
        } else if (keyboardMode == KeyboardMode.ALT) {
            // Tapping shift at t = 0 and again at t = 300 ms locks the shift. A second tap at t =
            // 800 ms returns to the saved layout. A different shift key moves to its own layout
            // and keeps the saved name.
            if (keyboard.getActiveKeyboardName().equals(keyModel.getShiftId()) && ((System.currentTimeMillis() - timestamp) < 500)) {
                keyboardMode = KeyboardMode.ALT_LOCK;
            } else if (!keyboard.getActiveKeyboardName().equals(keyModel.getShiftId())) {
                keyboard.displayKeyboard(keyModel.getShiftTo());
            } else {
                resetKeyboard();
            }
        } else if (keyboardMode == KeyboardMode.ALT_LOCK) {
            // While locked, only the locking shift key unlocks, and other shift keys do nothing.
            if (keyboard.getActiveKeyboardName().equals(keyModel.getShiftId()))
                resetKeyboard();
        }
    }

    private void resetKeyboard() {
        // Returns to the layout saved when ALT began.
        keyboard.displayKeyboard(restoreKeyboard);
        keyboardMode = KeyboardMode.DEFAULT;
    }
}
