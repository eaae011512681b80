package com.lorrimex.ocr;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.lorrimex.ocr";
  public static final String BUILD_TYPE = "release";
  public static final String CLOUD_VISION_API_KEY = "YOUR_CLOUD_VISION_API_KEY";
}
