/*
 * Stand-in for the Honeywell DecodeManager SDK (device code): one symbology's settings.
 */
package com.honeywell.decodemanager;

public class SymbologyConfigBase {
}
