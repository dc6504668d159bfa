package no.melmeren.apps.jtr.oppdrag;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "no.xplorit.zapit.rapportering";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodflavor";
  public static final int VERSION_CODE = 45;
  public static final String VERSION_NAME = "V7.24";
}
