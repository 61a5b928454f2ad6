// Stand-in for the Android download/networking library: the error handed to a failed request.
package com.androidnetworking.error;

/**
 * Keeps only a message or cause; the library's error code, body and detail are absent.
 */
public class ANError extends Exception {

    public ANError(String message) {
        super(message);
    }

    public ANError(Throwable cause) {
        super(cause);
    }
}
