package com.dalnemex.tinyterm.JSNativeCall;

/**
 * The page's "CenturyPrinting" bridge. Nothing calls a member of it yet.
 */
public class Printing_JSModule {
}
