// Stand-in for the Android download/networking library: download completion listener.
package com.androidnetworking.g;

import com.androidnetworking.error.ANError;

public interface d {

    /** The file is complete. */
    void b();

    /** The download failed. */
    void a(ANError anError);
}
