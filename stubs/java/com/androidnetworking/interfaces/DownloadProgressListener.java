// Stand-in for the Android download/networking library: download progress listener.
package com.androidnetworking.interfaces;

public interface DownloadProgressListener {

    /** Bytes written so far and the content length (-1 when the server sends none). */
    void onProgress(long bytesDownloaded, long totalBytes);
}
