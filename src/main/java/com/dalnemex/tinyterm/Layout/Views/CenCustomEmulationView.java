/*
 * Splits its area into an emulation container on top and a keyboard below, using two children
 * looked up by id. onMeasure works out the keyboard height from the width, using a steeper divisor
 * when the view is wider than tall. It gives the emulation container the rest of the height,
 * measures both children exactly and stores the sizes in fields. onLayout then places the children
 * from those stored fields.
 */
package com.dalnemex.tinyterm.Layout.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalnemex.tinyterm.R;

public class CenCustomEmulationView extends ViewGroup {

    /**
     * Divisors that turn the width into the keyboard height. For example, a portrait width of 1080
     * gives 1080 / 1.758 = 614 px, and a landscape width of 1920 gives 1920 / 3.758 = 510 px.
     */
    private static final float kQwertyPortraitAspectRatio = 1.758f;
    private static final float kQwertyLandscapeAspectRatio = 3.758f;

    private int width;
    private int height;
    private int keyboardHeight;
    private int emulationHeight;

    public CenCustomEmulationView(Context context) {
        super(context);
    }

    public CenCustomEmulationView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        RelativeLayout emulation = (RelativeLayout) findViewById(R.id.emulation_container);
        DalneMexKeyboard keyboard = (DalneMexKeyboard) findViewById(R.id.dalneMexKeyboard);

        emulation.layout(0, 0, width, emulationHeight);
        // Relies on width and emulationHeight stored by the most recent onMeasure, so a layout
        // must follow a measure. Children take this view's own coordinates, so the bottom is b - t.
        keyboard.layout(0, emulationHeight, width, b - t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        width  = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);

        // Only a strictly taller view counts as portrait, so a square view uses the landscape
        // divisor.
        if (width < height)
            keyboardHeight = (int) (width / kQwertyPortraitAspectRatio);
        else
            keyboardHeight = (int) (width / kQwertyLandscapeAspectRatio);

        // The emulation container takes whatever height the keyboard leaves. With a height of 1920
        // and a keyboard of 614, it gets 1306.
        emulationHeight = height - keyboardHeight;
        RelativeLayout emulation = (RelativeLayout) findViewById(R.id.emulation_container);
        DalneMexKeyboard keyboard = (DalneMexKeyboard) findViewById(R.id.dalneMexKeyboard);

        emulation.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(emulationHeight, MeasureSpec.EXACTLY));
        keyboard.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(keyboardHeight, MeasureSpec.EXACTLY));

        // Takes the spec sizes as they are, whatever the spec mode, and replaces the size that
        // super.onMeasure set.
        this.setMeasuredDimension(width, height);
    }
}
