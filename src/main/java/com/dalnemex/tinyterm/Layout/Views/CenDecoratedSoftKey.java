/*
 * Draws a soft key as a CenButton built from its model's label, font size, width and height. It
 * picks a pressed look from the key's own touch state and from the keyboard mode that all keys
 * share.
 */
package com.dalnemex.tinyterm.Layout.Views;

import android.content.Context;
import android.graphics.Canvas;

import com.dalnemex.tinyterm.Drawing.CenButton;
import com.dalnemex.tinyterm.Drawing.CenButtonPressedState;
import com.dalnemex.tinyterm.te.CenKeyModel;

public class CenDecoratedSoftKey extends DalneMexKey {

    private CenButton button;

    public CenDecoratedSoftKey(Context context, CenKeyModel model, DalneMexKeyboard keyboard) {
        super(context, model, keyboard);
        button = new CenButton(keyModel.getKeyLabel(), keyModel.getFontSize(), keyModel.getWidth(), keyModel.getHeight());
    }

    protected CenDecoratedSoftKey(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A shift key whose shift id names the active keyboard draws soft-pressed during a
        // one-shot shift. It draws hard-pressed while the shift is locked, and any key that is
        // being held also draws hard-pressed.
        if (keyModel.getShiftId().equals(keyboard.getActiveKeyboardName()) && keyboardMode == KeyboardMode.ALT) {
            button.setPressedState(CenButtonPressedState.PRESSED_SOFT);
        }
        else if(keyPressed || (keyModel.getShiftId().equals(keyboard.getActiveKeyboardName()) && keyboardMode == KeyboardMode.ALT_LOCK)) {
            button.setPressedState(CenButtonPressedState.PRESSED_HARD);
        }

        button.draw(canvas);
    }
}
