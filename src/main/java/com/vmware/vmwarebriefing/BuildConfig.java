package com.vmware.vmwarebriefing;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.vmware.vmwarebriefing";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.3.1";
  public static final String BASE_URL_DEV = "https://gateway-dev.example";
  public static final String BASE_URL_PROD = "https://gateway.example/api";
  public static final String BASE_URL_QA = "https://gateway-qa.example";
  public static final String APP_ID = "YOUR_APP_ID";
  public static final String EVENT_URL = "/smie/api/v1/engine/events";
  public static final String INPUT_ENV = "input_env";
  public static final String INVOKE_SERVICES = "invokeServices";
  public static final String SERVICE_TOKEN = "service-token";
  public static final String SMIE_ENV = "PROD";
  public static final String TENANT_ID = "YOUR_TENANT_ID";
}
