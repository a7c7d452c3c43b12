package com.dalnemex.tinyterm;

/**
 * The rotation-lock choices. The preference stores the ordinal, so the order is fixed; the first
 * constant means no lock.
 */
public enum CenOrientationType {
	UNLOCKED,
	PORTRAIT_TOP,
	PORTRAIT_BOTTOM,
	LANDSCAPE_LEFT,
	LANDSCAPE_RIGHT
}
