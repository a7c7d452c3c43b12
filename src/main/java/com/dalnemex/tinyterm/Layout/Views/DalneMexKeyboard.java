/*
 * Holds one RelativeLayout of key views for each named keyboard and shows at most one at a time
 * over a gradient background. The keyboard file and default keyboard name come from XML attributes
 * at construction. loadKeyboard has TEApplication load that file at a given size, then builds an
 * invisible layout for each entry in the returned map. displayKeyboard swaps visibility and
 * records the active name, which DalneMexKey reads for its shift logic. Nothing is visible until
 * displayKeyboard or displayDefaultKeyboard runs after loading.
 */
package com.dalnemex.tinyterm.Layout.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dalnemex.tinyterm.R;
import com.dalnemex.tinyterm.te.CenKeyModel;
import com.dalnemex.tinyterm.te.TEApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DalneMexKeyboard extends RelativeLayout {
    /**
     * Maps each keyboard name to its layout, filled by loadKeyboard.
     */
    private Map<String, RelativeLayout> keyboardLayouts = new HashMap<String, RelativeLayout>();
    /**
     * Cached paint, rebuilt on the next draw after a size change.
     */
    private Paint background = null;
    private int sizeX, sizeY;

    private String keyboardFile;
    private String defaultKeyboardName;
    private String activeKeyboardName;

    public DalneMexKeyboard(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // A layout skips onDraw unless told otherwise, and onDraw paints the background.
        setWillNotDraw(false);
        obtainAttributeValues(context, attributeSet);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (background == null) {
            background = new Paint(Paint.ANTI_ALIAS_FLAG);
            // A vertical gradient from light grey at the top to dark grey at the bottom. Its end
            // points depend on the current size.
            background.setShader(new LinearGradient(sizeX / 2, 0, sizeX / 2, sizeY, 0xffaaaaaa, 0xff555555, Shader.TileMode.CLAMP));
        }
        canvas.drawRect(0, 0, sizeX, sizeY, background);
    }

    @Override
    public void onSizeChanged(int x, int y, int oldX, int oldY) {
        sizeX = x;
        sizeY = y;
        // Drops the cached paint, since its gradient was built for the old height.
        background = null;
    }

    public void displayKeyboard(String keyboardName) {
        if (keyboardLayouts != null) {
            RelativeLayout newKeyboardLayout = keyboardLayouts.get(keyboardName);
            RelativeLayout oldKeyboardLayout = keyboardLayouts.get(activeKeyboardName);

            // An unknown name, or the layout already shown, changes nothing and leaves the active
            // name as it was. On the first call no name is active yet, so nothing is hidden.
            if (newKeyboardLayout != null && newKeyboardLayout != oldKeyboardLayout) {
                if (oldKeyboardLayout != null) oldKeyboardLayout.setVisibility(INVISIBLE);
                newKeyboardLayout.setVisibility(VISIBLE);

                activeKeyboardName = keyboardName;
            }
        }
    }

    public void displayDefaultKeyboard() {
        displayKeyboard(defaultKeyboardName);
    }

    public String getDefaultKeyboardName() {
        return defaultKeyboardName;
    }

    public String getActiveKeyboardName() {
        return activeKeyboardName;
    }

    public void loadKeyboard(int width, int height) {
        TEApplication.loadKeyboard(keyboardFile, width, height);
        // The map is read only after TEApplication has loaded the file at this width and height.
        Map<String, CenKeyModel[][]> keyboardMap = TEApplication.getKeyboardMap();

        // Programmatically create the keyboard layouts
        Set<String> keyboardNames = keyboardMap.keySet();

        for (String keyboardName : keyboardNames) {
            CenKeyModel[][] keyboardModel = keyboardMap.get(keyboardName);

            RelativeLayout keyboardLayout = new RelativeLayout(getContext());
            // Every layout gets the same size and they are stacked, so visibility alone decides
            // which one shows.
            keyboardLayout.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
            keyboardLayout.setVisibility(INVISIBLE);

            populateKeyboardLayout(keyboardLayout, keyboardModel);

            this.addView(keyboardLayout);
            keyboardLayouts.put(keyboardName, keyboardLayout);
        }
    }

    private void populateKeyboardLayout(RelativeLayout keyboardLayout, CenKeyModel[][] keyboardModel) {
        for (int i = 0; i < keyboardModel.length; i++) {
            // Rows may differ in length. Every model gets a view, and blank entries are hidden
            // rather than skipped.
            for (int j = 0; j < keyboardModel[i].length; j++) {
                CenKeyModel keyModel = keyboardModel[i][j];
                CenDecoratedSoftKey keyLayout = new CenDecoratedSoftKey(getContext(), keyModel, this);

                keyLayout.setLayoutParams(new RelativeLayout.LayoutParams(keyModel.getWidth(), keyModel.getHeight()));
                // Keys are placed by translation from the layout's top-left corner, using the
                // model's position, not by RelativeLayout rules.
                keyLayout.setTranslationX(keyModel.getPosX());
                keyLayout.setTranslationY(keyModel.getPosY());
                if (keyModel.getBlank()) keyLayout.setVisibility(INVISIBLE);

                keyboardLayout.addView(keyLayout);
            }
        }
    }

    private void obtainAttributeValues(Context context, AttributeSet attributeSet) {
        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attributeSet,
                R.styleable.DalneMexKeyboard,
                0, 0);
        try {
            // An absent attribute yields null.
            keyboardFile = a.getString(R.styleable.DalneMexKeyboard_keyboardFile);
            defaultKeyboardName = a.getString(R.styleable.DalneMexKeyboard_keyboardName);
        } finally {
            // A TypedArray must be recycled after use, so this runs even if reading fails.
            a.recycle();
        }
    }
}
