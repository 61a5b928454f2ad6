// Stand-in for the Android download/networking library: download completion listener.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface DownloadListener {

    /** The file is complete. */
    void onDownloadComplete();

    /** The download failed. */
    void onError(ANError anError);
}
