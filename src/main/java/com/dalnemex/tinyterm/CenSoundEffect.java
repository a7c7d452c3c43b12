/*
 * Names the sounds CenSoundManager can load and play.
 */
package com.dalnemex.tinyterm;

public enum CenSoundEffect {
	BEEP,
	BUZZ
}
