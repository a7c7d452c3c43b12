package com.dalnemex.tinyterm;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
