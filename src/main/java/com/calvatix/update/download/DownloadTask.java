/*
 * Downloads one URL into a file in a given directory and reports status and progress to a
 * DownloadListener. configure() must set the target before run() is called. run() holds this
 * object's monitor for the whole transfer, so a configure() on the same task waits until the run
 * ends. cancel() uses a separate lock so it can reach the copy loop while a transfer is in
 * progress. An existing destination is never overwritten, and any outcome other than FINISHED
 * deletes the destination file.
 */
package com.calvatix.update.download;

import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class DownloadTask implements Runnable {
    /**
     * Status codes passed to onStatusChanged: zero and above are progress states, and negative
     * values are failures.
     */
    private final int WAITING = 0;
    private final int DOWNLOADING = 1;
    private final int FINISHED = 2;
    private final int CANCELLED = 3;
    private final int PARAM_FAILED = -1;
    private final int OUT_OF_MEMORY = -2;
    private final int FILE_SIZE_ZERO = -3;
    private final int DIRECTORY_UNAVAILABLE = -4;
    private final int DOWNLOAD_FAILED = -5;
    private int status = WAITING;

    private String url;
    private String directory;
    private String fileName;
    private DownloadListener listener;
    private String errorMessage;
    private boolean cancelled = false;
    /**
     * Guards cancelled separately from the instance monitor, which run() holds throughout.
     */
    private Object lock = new Object();
    private int offset;

    public DownloadTask() {

    }

    /**
     * Stores the target and listener and clears any earlier error and cancel flag, so one task
     * object can be reused; it waits while run() is in progress.
     */
    public final void configure (String url, String directory, String fileName, DownloadListener listener) {
        synchronized(this) {
            this.url = url;
            this.directory = directory;
            this.listener = listener;
            this.fileName = fileName;
            errorMessage = null;
            cancelled = false;
        }
    }

    @Override
    public final void run() {
        long fileSize = 0;
        int bytesCopied  = 0;
        String url;
        InputStream inputStream = null;
        RandomAccessFile ofile = null;
        HttpURLConnection httpURLConnection = null;
        synchronized(this) {
            url = this.url;
            File destDir = new File(this.directory);
            // If the directory is missing and cannot be created, the run ends with
            // DIRECTORY_UNAVAILABLE.
            if(destDir.exists() || destDir.mkdirs()) {
                File dest = fileName == null ? new File(directory+"/"+(url!=null?url.substring(url.lastIndexOf("/")+1):null)) : new File(directory + "/" + fileName);
                // An existing destination is left alone and reported as PARAM_FAILED.
                if(!dest.exists()) {
                    try {
                        HttpURLConnection connection = (HttpURLConnection)(new URL(url)).openConnection();
                        httpURLConnection = connection;
                        // Requests to this host prefix carry a fixed Referer header.
                        if(url.startsWith("http://files.example")) {
                            connection.addRequestProperty("Referer", "http://portal.example");
                        }
                        // Only a 200 response proceeds; any other code ends as DOWNLOAD_FAILED,
                        // which the finally block reports.
                        if(connection.getResponseCode()==HttpURLConnection.HTTP_OK){
                            // getContentLength returns -1 when the length is unknown, so
                            // unknown-length responses end as FILE_SIZE_ZERO.
                            fileSize = connection.getContentLength();
                            if(fileSize > 0){
                                StatFs statFs = new StatFs(directory);
                                int blocks = statFs.getAvailableBlocks();
                                // The long cast keeps the free-space product from overflowing int:
                                // 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes.
                                if(((long) blocks) * statFs.getBlockSize() < fileSize) {
                                    status = OUT_OF_MEMORY;
                                    listener.onStatusChanged(OUT_OF_MEMORY);
                                    return;
                                }else{
                                    dest.createNewFile();
                                    ofile = new RandomAccessFile(dest.getAbsolutePath(), "rw");
                                    // Preallocates the full length before any data arrives.
                                    ofile.setLength(fileSize);
                                    inputStream = connection.getInputStream();
                                    status = DOWNLOADING;
                                    listener.onStatusChanged(DOWNLOADING);
                                    byte[] buffer = new byte[2048];
                                    int len;
                                    // Copies in 2048-byte chunks until read returns -1 at the end
                                    // of the stream.
                                    while((len=connection.getInputStream().read(buffer)) > 0){
                                        // Cancellation is checked once per chunk, so a cancel()
                                        // from another thread stops the copy before the next
                                        // write.
                                        synchronized(lock) {
                                            if(cancelled){
                                                status = CANCELLED;
                                                listener.onStatusChanged(CANCELLED);
                                                break;
                                            }
                                        }
                                        ofile.write(buffer, 0, len);
                                        bytesCopied += len;
                                        if(listener!=null) {
                                            listener.onProgress((int)fileSize, bytesCopied);
                                        }
                                    }
                                    // A final progress call is made even after a cancel or a short
                                    // stream.
                                    listener.onProgress((int)fileSize, bytesCopied);
                                    if(cancelled){
                                        status = CANCELLED;
                                    }else{
                                        // A stream that ends early fails: with fileSize 5000 and
                                        // 4096 bytes copied, the status is DOWNLOAD_FAILED.
                                        status = bytesCopied < fileSize ? DOWNLOAD_FAILED : FINISHED;
                                    }
                                }
                            }else{
                                status = FILE_SIZE_ZERO;
                                listener.onStatusChanged(FILE_SIZE_ZERO);
                            }
                        }else{
                            status = DOWNLOAD_FAILED;
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        status = DOWNLOAD_FAILED;
                    } catch (IOException e) {
                        e.printStackTrace();
                        status = DOWNLOAD_FAILED;
                    } catch (Exception e) {
                        e.printStackTrace();
                        status = DOWNLOAD_FAILED;
                    } finally{
                        if(inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if(ofile != null) {
                            try {
                                ofile.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // Only FINISHED and DOWNLOAD_FAILED are reported here because the other
                        // outcomes were reported where they were set; every outcome other than
                        // FINISHED deletes the destination.
                        if(status == FINISHED) {
                            listener.onStatusChanged(FINISHED);//保证在文件完整写入之后再调用
                        }else{
                            dest.delete();
                            if(status == DOWNLOAD_FAILED) {
                                listener.onStatusChanged(DOWNLOAD_FAILED);
                            }
                        }
                        // The connection is released only after both streams are closed.
                        if(httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                    }
                }else{
                    status = PARAM_FAILED;
                    listener.onStatusChanged(PARAM_FAILED);
                }
            }else{
                status = DIRECTORY_UNAVAILABLE;
                listener.onStatusChanged(DIRECTORY_UNAVAILABLE);
            }
        }
    }
    /**
     * Sets the flag read by the copy loop in run(); it has no effect until that loop reads its
     * next chunk.
     */
    public final void cancel() {
        synchronized(lock) {
            cancelled = true;
        }
    }
}
