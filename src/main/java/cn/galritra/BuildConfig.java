package cn.galritra;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "cn.custom_robotics";
  public static final String BUILD_TYPE = "releaseCustom";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "custom";
  public static final int VERSION_CODE = 1001624;
  public static final String VERSION_NAME = "0.10.1-rc.24+a303b5d";

  public static final Boolean IS_COMMON = false;
  public static final Boolean IS_CUSTOM = true;
  public static final Boolean IS_NOLOGO = BuildConfig.IS_COMMON;
}
