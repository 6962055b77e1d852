/*
 * Declares six read-only accessors: version code and name, package URL, description, whether an
 * MD5 is given, and its value.
 */
package com.calvatix.update.model;

/**
 * What the silent upgrade reads of an update; UpdateInfo implements it.
 */
public interface UpgradeInfo {
    int getVersionCode();

    String getUrl();

    boolean hasMd5();

    String getMd5();

    String getVersionName();

    String getDescription();
}
