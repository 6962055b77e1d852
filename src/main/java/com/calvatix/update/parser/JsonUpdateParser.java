/*
 * Turns the server's JSON update response into an UpdateInfo, setting each known key only when it
 * is present and not JSON null, so absent keys keep UpdateInfo's defaults. Text that cannot be
 * parsed as a JSON object makes the result null. Each field from code to report_url has its own
 * guard, so a value of the wrong type is logged and that field alone is skipped. version_name and
 * update_url sit only under the outer guard, so a JSONException there discards the whole result.
 * The user agent and header map are kept per instance for callers to read.
 */
package com.calvatix.update.parser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.calvatix.update.model.UpdateInfo;
import com.calvatix.update.config.UpdateConfig;

/**
 * 更新信息server返回的json解析类
 */
public final class JsonUpdateParser implements UpdateParser{
    /**
     * Copied from UpdateConfig when the parser is constructed, so later changes to
     * UpdateConfig.userAgent are not seen by this instance.
     */
    private String userAgent = UpdateConfig.userAgent;
    /**
     * Filled only through putHeader; getHeaders returns this same map object.
     */
    private HashMap headers = new HashMap();

    @Override
	public final Object parse(String response) {
		// Returns null when the response is not parseable JSON.
		return parseUpdateInfo(response);
	}

    /**
     * 解析更新请求返回的内容得到UpdateInfo
     * @param response 返回的内容
     * @return UpdateInfo，解析失败时为null
     */
    private static UpdateInfo parseUpdateInfo(String response) {
        UpdateInfo updateInfo = null;
        try {
            updateInfo = new UpdateInfo();
            // Throws JSONException for text that is not a JSON object; the outer catch then turns
            // the result into null.
            JSONObject json = new JSONObject(response);

            // isNull is true both for a missing key and for an explicit null value, so either case
            // leaves the field unset.
            if (!json.isNull("version_name")) {
                updateInfo.setVersionName(json.getString("version_name"));
            }

            if (!json.isNull("update_url")) {
                updateInfo.setUpdateUrl(json.getString("update_url"));
            }

            // A bad value such as "code":"abc" makes getInt throw, which skips only this field
            // while later fields are still read.
            try {
                if (!json.isNull("code")) {
                    updateInfo.setCode(json.getInt("code"));
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            try {
                if (!json.isNull("force")) {
                    updateInfo.setForce(json.getBoolean("force"));
                }
            } catch (Exception exception1) {
                exception1.printStackTrace();
            }

            try {
                if (!json.isNull("update_time")) {
                    updateInfo.setUpdateTime(json.getLong("update_time"));
                }
            } catch (Exception exception2) {
                exception2.printStackTrace();
            }

            try {
                if (!json.isNull("file_size")) {
                    updateInfo.setFileSize(json.getInt("file_size"));
                }
            } catch (Exception exception3) {
                exception3.printStackTrace();
            }

            try {
                if (!json.isNull("log")) {
                    updateInfo.setLog(json.getString("log"));
                }
            } catch (Exception exception4) {
                exception4.printStackTrace();
            }

            try {
                if (!json.isNull("notify")) {
                    updateInfo.setNotify(json.getBoolean("notify"));
                }
            } catch (Exception exception5) {
                exception5.printStackTrace();
            }

            try {
                if (!json.isNull("hash_md5")) {
                    updateInfo.setHashMd5(json.getString("hash_md5"));
                }
            } catch (Exception exception6) {
                exception6.printStackTrace();
            }

            try {
                if (!json.isNull("need_md5")) {
                    updateInfo.setNeedMd5(json.getBoolean("need_md5"));
                }
            } catch (Exception exception7) {
                exception7.printStackTrace();
            }

            try {
                if (!json.isNull("report_url")) {
                    updateInfo.setReportUrl(json.getString("report_url"));
                }
            } catch (Exception exception8) {
                exception8.printStackTrace();
            }

        } catch (org.json.JSONException e) {
            e.printStackTrace();
            // Drops the partly filled object so callers see null rather than a half-parsed result.
            updateInfo = null;
        }

        return updateInfo;
    }

    @Override
    public final String getUserAgent() {
        return userAgent;
    }

    @Override
    public final Map getHeaders() {
        // Returns the live map, so entries added by the caller or by putHeader are shared.
        return headers;
    }

    public final void putHeader(String key, String value){
        headers.put(key, value);
    }
}
