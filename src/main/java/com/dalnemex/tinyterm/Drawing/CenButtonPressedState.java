/*
 * Press states CenButton draws: none, soft press and hard press.
 */
package com.dalnemex.tinyterm.Drawing;

public enum CenButtonPressedState {
    NOT_PRESSED,
    PRESSED_SOFT,
    PRESSED_HARD
}
