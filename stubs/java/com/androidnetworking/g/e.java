// Stand-in for the Android download/networking library: download progress listener.
package com.androidnetworking.g;

public interface e {

    /** Bytes written so far and the content length (-1 when the server sends none). */
    void a(long bytesDownloaded, long totalBytes);
}
