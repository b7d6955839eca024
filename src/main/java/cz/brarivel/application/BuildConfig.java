package cz.brarivel.application;

/** The build's constants for the app's own package, which DevPrefs reads by name (a release build). */
public final class BuildConfig {
  public static final boolean DEBUG = false;
}
