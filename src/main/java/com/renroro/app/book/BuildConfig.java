package com.renroro.app.book;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renroro.app.book.zhulang";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "zhulangNovel_zhulang";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "2.2.9";
  public static final Boolean LOG_SWITCH = false;
}
