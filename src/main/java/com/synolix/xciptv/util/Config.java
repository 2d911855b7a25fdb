/*
 * Mutable static fields shared across the whole process. The update screens read and write them,
 * and the tests reset or preset them before a screen is built.
 */
package com.synolix.xciptv.util;

/**
 * The app's static settings, shared by the update screens.
 */
public class Config {
    /** The prefs file's name, and the folder /data/data/&lt;packageName&gt; where epg.xml is saved. */
    public static final String packageName = "com.synolix.xciptv";
    /** The id of the account in use; the sign-in part of the app sets it. */
    public static int activeAccountId;
    /** One guard per screen, 0 idle or 1 running: UpdateContents, UpdateLiveTVEPG, UpdateTvVodSeries. */
    public static int updateInProgress = 0;
    /**
     * UpdateLiveTVEPG's guard from the set above; the tests expect it back at 0 when the chain
     * ends and right after Cancel/Close.
     */
    public static int epgDownloadState = 0;
    /**
     * UpdateTvVodSeries' guard; Back leaves it at 1, and it returns to 0 only when that screen's
     * chain ends.
     */
    public static int backgroundTaskRunning = 0;
    /** While "no", the screens download the category filter. */
    public static String categoryFilterLoaded = "no";
    /** The maker's panel base URL, ending in "/"; the start and the tests point it at the stand-in. */
    public static String apiBaseUrl = "http://localhost/";
}
