/*
 * Holds the update settings as mutable static fields shared by the whole process. The strings
 * start null and showDialog starts true; UpdateRequest reads updateUrl, so it must be set before a
 * request runs.
 */
package com.calvatix.update.config;

/**
 * 更新库的全局设置
 */
public final class UpdateConfig {
    public static String updateUrl;
    public static String channel;
    public static String language;
    public static String downloadDir;
    public static String userAgent;
    public static boolean showDialog = true;
    public static boolean forceShowIgnored = false;
    public static boolean useSystemDialog = false;
    public static boolean debug = false;
}
