package me.seltedor.ibouquiniste;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean DETAILED_DIAGNOSTICS = false;
    public static final String APPLICATION_ID = "sandr.ibouquiniste";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 154;
    public static final String VERSION_NAME = "0.1.154";
    public static final String LIBRARY_UI_LOCALES = "en,ru";
}
