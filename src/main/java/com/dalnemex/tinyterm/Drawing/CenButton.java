/*
 * Draws a labelled key into a canvas whose origin is the key's top-left corner, within the width
 * and height given at construction. setPressedState picks the colours for the next draw only. draw
 * resets the state to NOT_PRESSED afterwards, so a caller must set it again before each draw that
 * should show the key pressed.
 */
package com.dalnemex.tinyterm.Drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A soft key's face: a rounded key with its label centred. A pressed state holds for the next
 * draw only.
 */
public class CenButton {
    private static final int kFaceColor = 0xffe0e0e0;
    private static final int kSoftPressedColor = 0xff90caf9;
    private static final int kHardPressedColor = 0xff1565c0;
    private static final int kLabelColor = 0xff000000;
    private static final int kPressedLabelColor = 0xffffffff;

    private final String label;
    private final int width;
    private final int height;
    private final Paint facePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CenButtonPressedState pressedState = CenButtonPressedState.NOT_PRESSED;

    public CenButton(String label, int fontSize, int width, int height) {
        this.label = label;
        this.width = width;
        this.height = height;
        // Centre alignment makes drawText's x position the middle of the label.
        labelPaint.setTextSize(fontSize);
        labelPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setPressedState(CenButtonPressedState state) {
        pressedState = state;
    }

    public void draw(Canvas canvas) {
        switch (pressedState) {
            case PRESSED_SOFT:
                facePaint.setColor(kSoftPressedColor);
                labelPaint.setColor(kLabelColor);
                break;
            case PRESSED_HARD:
                facePaint.setColor(kHardPressedColor);
                labelPaint.setColor(kPressedLabelColor);
                break;
            default:
                facePaint.setColor(kFaceColor);
                labelPaint.setColor(kLabelColor);
                break;
        }

        // The face is inset by 5% of the shorter side and rounded with twice that radius: 100 by
        // 60 gives an inset of 3 and a corner radius of 6.
        float inset = Math.min(width, height) * 0.05f;
        canvas.drawRoundRect(new RectF(inset, inset, width - inset, height - inset), inset * 2, inset * 2, facePaint);
        // ascent is negative, so this centres the text box vertically: with height 60, ascent -20
        // and descent 5, the baseline is 30 + 7.5 = 37.5.
        float baseline = height / 2f - (labelPaint.descent() + labelPaint.ascent()) / 2f;
        canvas.drawText(label, width / 2f, baseline, labelPaint);

        pressedState = CenButtonPressedState.NOT_PRESSED;
    }
}
