package cz.jalmevel.beaconscan;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "cz.jalmevel.beaconscan";
  public static final String BUILD_TYPE = "debug";
}
