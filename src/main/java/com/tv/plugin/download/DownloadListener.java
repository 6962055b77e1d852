/*
 * Callbacks a download reports to: byte progress, integer status codes with the URL, and the MD5
 * check result.
 */
package com.tv.plugin.download;

public interface DownloadListener {

	/**
	 * 下载进度监听
	 * 
	 * @param total 总长度
	 * @param downloadSize 下载的长度
	 */
	public void onProgress(int total, int downloadSize);

	/**
	 * 下载状态监听
	 * 
	 * @param status 下载状态
	 * @param downloadUrl 下载的URL
	 */
	public void onStatus(int status, String downloadUrl);
	
	/**
	 * md5校验
	 */
	public void onVerified(boolean pass);

}
