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
     * Read once per parser instance, so a later change to UpdateConfig.userAgent does not reach
     * parsers already created.
     */
    private String userAgent = UpdateConfig.userAgent;
    private HashMap headers = new HashMap();

    @Override
	public final Object parse(String response) {
		// Returns null when the response is not a JSON object.
		return parseUpdateInfo(response);
	}

    /**
     * 解析更新请求返回的内容得到UpdateInfo
     * @param response 返回的内容
     * @return UpdateInfo，解析失败时为null
     */
    private static UpdateInfo parseUpdateInfo(String response) {
        // Starts null so that only a parse failure caught below yields null. On success it always
        // holds an UpdateInfo, even if the server sent no known fields.
        UpdateInfo updateInfo = null;
        try {
            updateInfo = new UpdateInfo();
            // A response that is not a JSON object throws here, and the outer catch turns that
            // into a null result.
            JSONObject altas = new JSONObject(response);

            // isNull is true both for a missing key and for an explicit JSON null, so absent
            // fields keep UpdateInfo's defaults.
            if (!altas.isNull("version_name")) {
                final String version_name = altas.getString("version_name");
                updateInfo.setVersionName(version_name);
            }

            // This field and version_name have no try of their own, so an exception reading either
            // one discards the whole result.
            if (!altas.isNull("update_url")) {
                final String update_url = altas.getString("update_url");
                updateInfo.setUpdateUrl(update_url);
            }

            // Each remaining field has its own try. A wrongly typed value leaves only that field
            // at its default, and parsing goes on.
            try {
                if (!altas.isNull("code")) {
                    final int code = altas.getInt("code");
                    updateInfo.setCode(code);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            try {
                if (!altas.isNull("force")) {
                    final boolean isforce = Boolean.valueOf(altas.getBoolean("force"));
                    updateInfo.setForce(isforce);
                }
            } catch (Exception exception1) {
                exception1.printStackTrace();
            }

            try {
                if (!altas.isNull("update_time")) {
                    final long updatetime = Long.valueOf(altas.getLong("update_time")).longValue();
                    updateInfo.setUpdateTime(updatetime);
                }
            } catch (Exception exception2) {
                exception2.printStackTrace();
            }

            try {
                if (!altas.isNull("file_size")) {
                    final int filesize = Integer.valueOf(altas.getInt("file_size")).intValue();
                    updateInfo.setFileSize(filesize);
                }
            } catch (Exception exception3) {
                exception3.printStackTrace();
            }

            try {
                if (!altas.isNull("log")) {
                    final String log = altas.getString("log");
                    updateInfo.setLog(log);
                }
            } catch (Exception exception4) {
                exception4.printStackTrace();
            }

            try {
                if (!altas.isNull("notify")) {
                    final boolean notify = Boolean.valueOf(altas.getBoolean("notify")).booleanValue();
                    updateInfo.setNotify(notify);
                }
            } catch (Exception exception5) {
                exception5.printStackTrace();
            }

            try {
                if (!altas.isNull("hash_md5")) {
                    final String hashmd5 = altas.getString("hash_md5");
                    updateInfo.setHashMd5(hashmd5);
                }
            } catch (Exception exception6) {
                exception6.printStackTrace();
            }

            try {
                if (!altas.isNull("need_md5")) {
                    final boolean needmd5 = Boolean.valueOf(altas.getBoolean("need_md5")).booleanValue();
                    updateInfo.setNeedMd5(needmd5);
                }
            } catch (Exception exception7) {
                exception7.printStackTrace();
            }

            try {
                if (!altas.isNull("report_url")) {
                    String reportUrl = altas.getString("report_url");
                    updateInfo.setReportUrl(reportUrl);
                }
            } catch (Exception exception8) {
                exception8.printStackTrace();
            }

        } catch (org.json.JSONException e) {
            e.printStackTrace();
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
        return headers;
    }

    /**
     * The map returned by getHeaders is this same instance, so headers put later are visible to
     * anyone already holding it.
     */
    public final void putHeader(String key, String value){
        headers.put(key, value);
    }
}
