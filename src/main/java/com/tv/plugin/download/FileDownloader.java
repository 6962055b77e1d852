/*
 * Downloads one URL into a file under a target directory, on whichever thread runs it, and reports
 * through a DownloadListener. configure stores the inputs under the object's lock. run holds that
 * same lock for the whole transfer, so configure and isSuccess wait until it ends. run checks the
 * directory, any existing file, the HTTP response, the content length and free space, streams the
 * body into a pre-sized file, then verifies MD5 when one was given. Results reach the listener as
 * integer codes: 1 started, 2 done, negatives for each failure.
 */
package com.tv.plugin.download;

import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

public final class FileDownloader implements Runnable {

	private String url; // 文件URL地址
	private int expectedLength; // 要下载的文件大小
	private String targetDir; // 下载目标路径
	private String fileName; // 下载目标文件名,如果为空会根据url自动生成
	private String md5; //软件md5,md5不为空会校验下载文件的md5

	private DownloadListener listener;

	/**
	 * Last outcome code of run; stays 0 until run reaches a decision.
	 */
	private int status = 0;
	/**
	 * Assigned only after a complete download is checked by checkMd5.
	 */
	private boolean success = false;

	public final boolean isSuccess() {
		synchronized (this) {
			return success;
		}
	}

	/**
	 * @param url 下载路径
	 * @param targetDir 目标文件夹
	 * @param targetName 目标文件名，如果为空会根据url名称
	 * @param md5 文件md5，为空时不校验
	 * @param listener 下载状态监听
	 */
	public final void configure(String url, String targetDir, String targetName,String md5,
			DownloadListener listener) {
		// Shares the lock with run, so a new configuration waits for any running download to
		// finish.
		synchronized (this) {
			this.url = url;
			this.targetDir = targetDir;
			this.listener = listener;
			this.fileName = targetName;
			this.md5 = md5;
		}
	}

	@Override
	public void run() {
		String url_local = null;
		int length_local = 0;
		int offset = 0; // 偏移量
		String target = null;
		String targetName = null;
		RandomAccessFile out = null;
		HttpURLConnection conn = null;
		InputStream input = null;
		
		// Fields are copied to locals and the lock is held to the end, so one transfer sees one
		// consistent configuration.
		synchronized (this) {
			url_local = url;
			length_local = expectedLength;
			target = targetDir;
			targetName = fileName;

			// 创建下载目录
			File dir = new File(target);
			// A directory that can't be created reports -4 before any network work.
			boolean dirReady = dir.exists() || dir.mkdirs();
			if(!dirReady){
				status = -4;
				listener.onStatus(status, url_local);
				return;
			}

			File file;
			if(targetName == null)
				file = new File(target + "/"
					+ (url_local == null ? null : url_local.substring(url_local.lastIndexOf("/") + 1)));
			else
				file = new File(target+"/"+targetName);
				
			// An existing file is never overwritten; that case reports -1 instead.
			if (!file.exists()) {
				try {
					URL location = new URL(url_local);
					conn = (HttpURLConnection) location.openConnection();
					if (url_local.startsWith("http://apps.cdn.example")){
						conn.addRequestProperty("Referer", "http://app.store.example");
					}

					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						length_local = conn.getContentLength();
					}else{
						// Returning here still runs the finally block, which deletes the file and
						// reports -6.
						status = -6;
						return;
					}

					// Unknown or empty content length
					if (length_local <= 0) {
						status = -3;
						listener.onStatus(status, url_local);
						return;
					}

					StatFs stat = new StatFs(target); // 获取存储路径大小
					// The cast to long comes before the multiply so large volumes don't overflow
					// int, e.g. 1,000,000 blocks of 4096 bytes is about 4.1 GB.
					long availableSize = (long) stat.getAvailableBlocks() * stat.getBlockSize();
					if (availableSize < length_local) {
						status = -2;
						listener.onStatus(status, url_local);
						return;
					}
					

					// Create file
					try {
						if (file.exists())
							file.delete();
						file.createNewFile();
					} catch (Exception e) {}
					out = new RandomAccessFile(file.getAbsolutePath(), "rw");
					// Pre-sizes the file to the advertised length before writing.
					out.setLength(length_local);
					input = conn.getInputStream();
					status = 1;
					listener.onStatus(status, url_local);
					byte[] buffer = new byte[2048];
					int len;
					while (true) {
						len = conn.getInputStream().read(buffer);
						// End of stream: one last progress call, then 2 only if every advertised
						// byte arrived, else -6. For 5000 bytes read as 2048, 2048, 904, the loop
						// reports 2048 and 4096 and this branch reports 5000.
						if (len <= 0) {
							listener.onProgress(length_local, offset);
							status = offset < length_local ? -6 : 2;
							break;
						}
						out.write(buffer, 0, len);
						offset += len;
						// The full-length progress call is left to the end-of-stream branch.
						if (listener != null && length_local != offset)
							listener.onProgress(length_local, offset);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					status = -6;
				} catch (IOException e) {
					e.printStackTrace();
					status = -6;
				} catch (Exception e) {
					e.printStackTrace();
					status = -6;
				} finally {
				    // The finally block runs on every exit from the try, including the early -3
				    // and -2 returns, which only release resources here.
				    if(input != null) {
				        try {
				            input.close();
				        } catch (IOException e1) {
			                e1.printStackTrace();
				        }
				    }
				    
				    if(out != null) {
				        try {
				            out.close();
				            // Verification runs after close so the digest covers the whole written
				            // file; a mismatch deletes it and reports -5 instead of 2.
				            if (status == 2) {
				                success = checkMd5(md5,file.getAbsolutePath());
				                listener.onVerified(success);
				                if(success){
				                	listener.onStatus(status, url_local);
				                } else {
				                	file.delete();
				                	listener.onStatus(-5,url_local);
				                }
				                // A verified download ends with one more progress call at full
				                // length.
				                if (null != this.listener && length_local > 0 && success) {
				                    this.listener.onProgress(length_local, length_local);
				                }
				            }
				        } catch (IOException e) {
			                e.printStackTrace();
				        }
				    }
				    
				    if (status == -6) { // failed: drop the part and tell the listener
				        file.delete();
				        listener.onStatus(status, url_local);
				    }

				    if (conn != null)
				        conn.disconnect();
				}
			} else {
				status = -1;
				listener.onStatus(status, url_local);
			}
		}
	}
	
	/**
	 * 
	 * @param md5 参考md5
	 * @param filePath 文件路径
	 * @return 验证结果
	 */
	private static boolean checkMd5(String md5,String filePath) {
		
		// A null or empty reference value skips verification and counts as a pass.
		if(md5 != null && !TextUtils.isEmpty(md5)){
			try{
				// computeMd5 returns null on failure, which equalsIgnoreCase treats as a mismatch.
				return md5.equalsIgnoreCase(computeMd5(new File(filePath)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}else{
			return true;
		}
	}

	private static String computeMd5(final File file) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(file);
        try {
            // Maps the whole file read-only and digests it in one update call.
            MappedByteBuffer byteBuffer = fis.getChannel().map(
                    FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(byteBuffer);
            BigInteger bi = new BigInteger(1, md5.digest());
            // Signum 1 keeps the value positive, and %032x pads leading zeros so the hex string is
            // always 32 characters.
            return String.format("%032x", bi);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached only when mapping or hashing throws.
        return null;
    }

}
