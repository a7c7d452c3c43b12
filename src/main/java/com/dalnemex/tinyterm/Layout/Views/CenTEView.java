/*
 * Shows the terminal's backing bitmap on a SurfaceView that can be panned by dragging and zoomed
 * by pinching, and forwards key presses and taps to TEApplication. Surface changes and finished
 * pinches are posted to TEApplication as resize requests, and each request records the new canvas
 * size once it runs. doDraw paints the backing store through the current translation and scale,
 * with an optional cursor rectangle. A touch starts in TOUCH mode and becomes DRAG after enough
 * horizontal movement. On release a drag has its pan clamped, while a touch sends a mouse press in
 * canvas coordinates.
 */
package com.dalnemex.tinyterm.Layout.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.dalnemex.tinyterm.te.TEApplication;
import com.dalnemex.tinyterm.te.TEDebug;

public class CenTEView extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder surfaceHolder;
    private ScaleGestureDetector mScaleDetector;
    /**
     * The live zoom during a pinch. It is set to 1 when a pinch begins and again when it ends,
     * because the finished zoom is folded into canvasWidth and canvasHeight instead.
     */
    public float mScaleFactor = 1.f;

    /**
     * Size of the backing canvas, set when a posted resize runs and again by onScaleEnd.
     */
    public int canvasWidth;
    public int canvasHeight;

    /**
     * The surface size from the last surfaceChanged. onScaleEnd never lets the canvas shrink below
     * it.
     */
    public int minimumWidth;
    public int minimumHeight;
    /**
     * Upper limit for mScaleFactor during a pinch. After each pinch it is recomputed so that the
     * canvas can reach at most maximumScaleFactor times the surface width.
     */
    public float maximumScale;

    private final float maximumScaleFactor = 2.f;
    /**
     * Pixels of horizontal movement needed before a touch turns into a drag. Vertical movement
     * alone never starts a drag.
     */
    private final float minimumTouchThreshold = 12;

    private final Paint paint;

    private static int NONE = 0;
    private static int DRAG = 1;
    private static int TOUCH = 2;
    private int mode = NONE;
    private float startX = 0;
    private float startY = 0;
    /**
     * Translation at the start of the gesture. A drag adds the finger's movement to it, so the pan
     * follows the finger from where it began.
     */
    private float startTranslateX;
    private float startTranslateY;
    /**
     * Current pan offset in screen pixels. After clamping it lies between 0 and minus the
     * overhang, or up to 20 px beyond that while dragging.
     */
    private float translateX = 0;
    private float translateY = 0;

    public CenTEView(Context context, AttributeSet attrs) {
        super(context, attrs);

        maximumScale = maximumScaleFactor;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        paint.setColor(0xff0000ff);
        paint.setStyle(Paint.Style.FILL);

        this.setFocusableInTouchMode(true);
        this.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;

                // Only key-down events are forwarded, and up events are returned unconsumed. The
                // delete key is sent as code 8, since its Unicode character is 0.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    int code = event.getUnicodeChar();

                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        code = 8;
                    }
                    TEApplication.onKey(code);
                    consumed = true;
                }

                return consumed;
            }
        });

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The surface size becomes the minimum canvas size, and the backing store is requested at
        // exactly that size.
        minimumHeight = height;
        minimumWidth = width;
        resizeBackingStore(this, width, height, true);
    }

    public void resizeBackingStore(final int width, final int height, final boolean bCloseDown) {
        resizeBackingStore(this, width, height, bCloseDown);
    }

    /**
     * The work runs when TEApplication runs the posted Runnable, so canvasWidth and canvasHeight
     * keep their old values until then.
     */
    public void resizeBackingStore(final CenTEView view, final int width, final int height, final boolean bCloseDown) {
        TEApplication.post(new Runnable() {
            public void run() {
                TEApplication.onResize(view, width, height, bCloseDown);

                canvasWidth = width;
                canvasHeight = height;
            }
        });
    }

    public void mousePress(final float x, final float y) {
        TEApplication.post(new Runnable() {
            public void run() {
                // Coordinates are truncated to whole pixels before they are sent.
                TEApplication.onMousePress((int) x, (int) y, 0);
            }
        });
    }

    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Requests a resize with no view and a 0x0 size, with bCloseDown false.
        resizeBackingStore(null, 0, 0, false);
    }

    /**
     * Builds a basic input connection that is not a full editor, and clears the action label,
     * input type and IME options in outAttrs.
     */
    public InputConnection _onCreateInputConnection(EditorInfo outAttrs) {
        BaseInputConnection ic = new BaseInputConnection(this, false);
        outAttrs.actionLabel = null;
        outAttrs.inputType = 0;
        outAttrs.imeOptions = 0;
        return ic;
    }

    public boolean onCheckIsTextEditor() {
        return true;
    }

    public void doDraw(boolean drawCursor) {
        // lockCanvas returns null when the surface cannot be locked. In that case the frame is
        // skipped and only traced.
        Canvas canvas = surfaceHolder.lockCanvas();

        if (canvas != null) {
            // Translating before scaling keeps the pan in screen pixels. The bitmap and the cursor
            // rectangle, both in canvas coordinates, are then scaled.
            canvas.translate(translateX, translateY);
            canvas.scale(mScaleFactor, mScaleFactor);
            // Clears to opaque black first, so no part of an earlier frame shows outside the
            // bitmap.
            canvas.drawColor(0xff000000);

            Bitmap backingPixmap = TEApplication.backingStore;
            if (backingPixmap != null) {
                canvas.drawBitmap(backingPixmap, 0, 0, null);
            }

            if (drawCursor) {
                Paint rectPaint = new Paint();
                rectPaint.setColor(0xffffff00);

                Rect rect = new Rect(
                        TEApplication.cursorX,
                        TEApplication.cursorY,
                        TEApplication.cursorX + TEApplication.cursorWidth,
                        TEApplication.cursorY + TEApplication.cursorHeight);
                canvas.drawRect(rect, rectPaint);
            }

            // Posting the canvas releases the lock taken above.
            surfaceHolder.unlockCanvasAndPost(canvas);
        } else {
            TEDebug.trace(TEDebug.Masks.kTraceFailure, "CenTEView::doDraw canvas was null\n");
        }
    }

    /**
     * Clamps the pan so the canvas can move at most maxOffScreen pixels past either edge. With
     * canvasWidth 2000, minimumWidth 1000 and a slack of 20, translateX stays within [-1020, 20].
     * With a slack of 0 it stays within [-1000, 0].
     */
    private void validateTranslation(int maxOffScreenX, int maxOffScreenY) {
        int bottomBoundX = -(canvasWidth - minimumWidth);
        int bottomBoundY = -(canvasHeight - minimumHeight);

        translateX = translateX > maxOffScreenX ? maxOffScreenX : translateX;
        translateY = translateY > maxOffScreenY ? maxOffScreenY : translateY;

        bottomBoundX -= maxOffScreenX;
        bottomBoundY -= maxOffScreenY;

        translateX = translateX < bottomBoundX ? bottomBoundX : translateX;
        translateY = translateY < bottomBoundY ? bottomBoundY : translateY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking strips the pointer index bits, so events from extra fingers fall to no case here
        // and reach only the scale detector.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mode = TOUCH;
                startX = event.getX();
                startY = event.getY();
                startTranslateX = translateX;
                startTranslateY = translateY;

                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mode == DRAG) {
                    // A finished drag snaps back inside the edges with no slack.
                    validateTranslation(0, 0);

                    TEDebug.trace(TEDebug.Masks.kTraceWindow, "onTouchEvent: ACTION_UP translate %.1f %.1f\n",
                            translateX,
                            translateY);

                    doDraw(false);
                } else if (mode == TOUCH) {
                    TEDebug.trace(TEDebug.Masks.kTraceWindow, "onTouchEvent: ACTION_UP touch at %.1f %.1f\n",
                            startX,
                            startY);

                    // Adds the pan's size to the tap to turn screen coordinates into canvas
                    // coordinates. With translateX at -300, a tap at x = 50 becomes 350. No scale
                    // is applied, because a finished pinch leaves mScaleFactor at 1.
                    mousePress(Math.abs(translateX) + startX, Math.abs(translateY) + startY);
                }
                mode = NONE;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float deltaX = event.getX() - startX;
                float deltaY = event.getY() - startY;
                // Once in DRAG mode, every move keeps panning on both axes, even after the finger
                // crosses back inside the threshold.
                if ((mode == DRAG) || (Math.abs(deltaX) > minimumTouchThreshold)) {
                    mode = DRAG;
                    translateX = startTranslateX + deltaX;
                    translateY = startTranslateY + deltaY;

                    // Allows 20 px of overshoot while dragging, which ACTION_UP removes.
                    validateTranslation(20, 20);

                    TEDebug.trace(TEDebug.Masks.kTraceWindow, "onTouchEvent: ACTION_MOVE translate %.1f %.1f\n",
                            translateX,
                            translateY);

                    doDraw(false);
                }

                break;
            }
        }

        // Every event also reaches the scale detector after the mode logic, so a pinch and a drag
        // can both act on the same gesture.
        mScaleDetector.onTouchEvent(event);

        return true;
    }

    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies in each step's factor and clamps the product to between 0.1 and
            // maximumScale.
            mScaleFactor *= detector.getScaleFactor();

            mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, CenTEView.this.maximumScale));

            TEDebug.trace(TEDebug.Masks.kTraceWindow, "onScale factor is %.02f\n", mScaleFactor);

            doDraw(false);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            startTranslateX = translateX;
            startTranslateY = translateY;
            // Each pinch measures its zoom against the current canvas size.
            mScaleFactor = 1.0f;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Folds the pinch into the canvas size, never below the surface size. A 1000x600
            // canvas on a 1000x600 surface, pinched by 1.5, becomes 1500x900, and maximumScale
            // becomes 1000 * 2 / 1500 = 1.33.
            canvasHeight = (int) (canvasHeight * mScaleFactor);
            canvasWidth = (int) (canvasWidth * mScaleFactor);
            canvasHeight = canvasHeight < minimumHeight ? minimumHeight : canvasHeight;
            canvasWidth = canvasWidth < minimumWidth ? minimumWidth : canvasWidth;

            maximumScale = minimumWidth * maximumScaleFactor / canvasWidth;

            // Scale the translation about the scale factor in order to make the scroll remain the same
            translateX *= mScaleFactor;
            translateY *= mScaleFactor;

            validateTranslation(0, 0);

            TEDebug.trace(TEDebug.Masks.kTraceWindow, "onScaleEnd: maximumScale is now %1.2f\n", maximumScale);
            TEDebug.trace(TEDebug.Masks.kTraceWindow, "onScaleEnd: minimum width/height is %d/%d\n", minimumWidth, minimumHeight);
            TEDebug.trace(TEDebug.Masks.kTraceWindow, "onScaleEnd: canvas  width/height is now %d/%d\n", canvasWidth, canvasHeight);
            // Requests a backing store at the new size, then resets the factor so that doDraw does
            // not scale the result a second time.
            resizeBackingStore(canvasWidth, canvasHeight, true);
            mScaleFactor = 1.f;
        }
    }
}
