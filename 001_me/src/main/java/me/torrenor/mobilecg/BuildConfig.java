package me.torrenor.mobilecg;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "me.torrenor.mobilecg";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2016070710;
  public static final String VERSION_NAME = "3.10.14";
}
