/*
 * Carries one parsed update record: setters fill it, and two sets of getters read it, its own and
 * those of UpgradeInfo. Several getters are aliases over one field: getVersion and getVersionName
 * return versionName, getMessage and getDescription return log, and getDownloadUrl and getUrl
 * return updateUrl. Fields that are never set keep Java defaults, so an empty record reads code 0,
 * false flags and null strings.
 */
package com.calvatix.update.model;

/**
 * 更新信息
 */
public final class UpdateInfo implements UpgradeInfo {
    private String versionName;
    private String updateUrl;
    /**
     * Returned by getVersionCode. It stays 0 when the source gave no usable code.
     */
    private int code;
    private boolean force;
    private long updateTime;
    private int fileSize;
    private String log;
    private boolean notify;
    private String hashMd5;
    /**
     * Read through hasMd5, while hashMd5 is read through getMd5. The two are set independently, so
     * a hash can be present while hasMd5 reports false.
     */
    private boolean needMd5;
    /**
     * Exposed under the name getReportCommand.
     */
    private String reportUrl;

    public final void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public final void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public final void setCode(int code) {
        this.code = code;
    }

    public final void setForce(boolean force) {
        this.force = force;
    }

    public final void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public final void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public final void setLog(String log) {
        this.log = log;
    }

    public final void setNotify(boolean notify) {
        this.notify = notify;
    }

    public final void setHashMd5(String hashMd5) {
        this.hashMd5 = hashMd5;
    }

    public final void setNeedMd5(boolean needMd5) {
        this.needMd5 = needMd5;
    }

    public final void setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
    }

    @Override
    public final int getVersionCode() {
        return code;
    }

    public final String getVersion() {
        return versionName;
    }

    public final String getMessage() {
        return log;
    }

    public final String getDownloadUrl() {
        return updateUrl;
    }

    public final boolean isForceUpdate() {
        return force;
    }

    // notify: show the dialog even for an ignored version
    public final boolean isAlwaysShow() {
        return notify;
    }

    @Override
    public final boolean hasMd5() {
        return needMd5;
    }

    @Override
    public final String getMd5() {
        return hashMd5;
    }

    public final String getReportCommand() {
        return reportUrl;
    }

    @Override
    public final String getUrl() {
        return updateUrl;
    }

    @Override
    public final String getVersionName() {
        return versionName;
    }

    @Override
    public final String getDescription() {
        return log;
    }
}
