package com.dalnemex.tinyterm.JSNativeCall;

/**
 * The page's "CenturyUtil" bridge. Nothing calls a member of it yet.
 */
public class Util_JSModule {
}
