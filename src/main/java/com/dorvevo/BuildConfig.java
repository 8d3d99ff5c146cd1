package com.dorvevo;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
