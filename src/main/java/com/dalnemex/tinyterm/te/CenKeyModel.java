/*
 * Holds the position, size, label, value and shift settings of one key on an on-screen keyboard.
 * The constructor sets only the geometry, and the label and value are set afterwards through their
 * setters.
 */
package com.dalnemex.tinyterm.te;

public class CenKeyModel {
    public enum ShiftLockStatus {
        LOCK (1),
        RETURN (4),
        UNKNOWN (5);
        private int numVal;

        ShiftLockStatus(int numVal) {
            this.numVal = numVal;
        }

        int getNumVal() {
            return numVal;
        }
    }
    private int keyValue;
    private int x, y, width, height, fontSize, shiftFontSize, shiftLock;
    private boolean blank;
    private String keyLabel, shiftId, shiftTo, shiftLabel;
    public CenKeyModel() {}
    public CenKeyModel(int X, int Y, int Width, int Height) {
        x = X;
        y = Y;
        width = Width;
        height = Height;
    }

    public String getShiftTo() {
        return shiftTo;
    }
    public String getShiftId() { return shiftId; }

    public void setKeyLabel(String label) { keyLabel = label; }
    /**
     * Maps the raw shiftLock code to the enum: 1 gives LOCK, 4 gives RETURN, and any other value,
     * including the default 0, gives UNKNOWN.
     */
    public ShiftLockStatus getShiftLock() {
        ShiftLockStatus status;
        switch (shiftLock) {
            case 1:
                status = ShiftLockStatus.LOCK;
                break;
            case 4:
                status = ShiftLockStatus.RETURN;
                break;
            default:
                status = ShiftLockStatus.UNKNOWN;
        }
        return status;
    }
    public String getKeyLabel() {
        // Swaps one specific label glyph for another when displayed. It throws
        // NullPointerException if no label was ever set.
        return keyLabel.equals("\u232b") ? "\u2190" : keyLabel;
    }
    public void setKeyValue(int value) { keyValue = value; }
    public int getKeyValue() { return keyValue; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getPosX() { return x; }
    public int getPosY() { return y; }
    public int getFontSize() { return fontSize; }
    public boolean getBlank() { return blank; }
}
