package com.telvadex.kidtvlock;

public final class BuildConfig {

  public static final String APPLICATION_ID = "com.telvadex.kidtvlock";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final String SLS_PROJECT = "kidtvlock";
  public static final String SLS_LOGSTORE = "kidtvlock";
  public static final String SLS_ENDPOINT = "cn-hangzhou.log.aliyuncs.com";
  public static final String SLS_ACCESS_KEY_ID = "YOUR_SLS_ACCESS_KEY_ID";
  public static final String SLS_ACCESS_KEY_SECRET = "YOUR_SLS_ACCESS_KEY_SECRET";

  public static final int VERSION_CODE = 53;

  public static final String VERSION_NAME = "0.5.21";

  public static final long TEMPORARY_UNLOCK_30_MINUTES_MS = 1_800_000L;

  public static final long TEMPORARY_UNLOCK_60_MINUTES_MS = 3_600_000L;
}
