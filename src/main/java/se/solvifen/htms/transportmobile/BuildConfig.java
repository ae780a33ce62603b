package se.solvifen.htms.transportmobile;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
