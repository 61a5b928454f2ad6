// Stand-in for the Android download/networking library: a download request run on OkHttp.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final Object tag;
    private final OkHttpClient client;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private DownloadProgressListener progressListener;

    ANRequest(DownloadBuilder builder) {
        url = builder.url;
        dirPath = builder.dirPath;
        fileName = builder.fileName;
        tag = builder.tag;
        // Without setOkHttpClient each request gets its own new client, where the library shares
        // one client across requests.
        client = builder.client != null ? builder.client : new OkHttpClient();
    }

    /** Sets the progress listener. */
    public ANRequest setDownloadProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
        return this;
    }

    /** Starts the download; the listener is called back on the main thread. */
    public void startDownload(final DownloadListener listener) {
        Request.Builder request = new Request.Builder().url(url).get();
        if (tag != null) {
            request.tag(tag);
        }
        client.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail(listener, new ANError(e));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        fail(listener, new ANError("HTTP " + response.code() + " for " + url));
                        return;
                    }
                    save(response.body());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadComplete();
                        }
                    });
                } catch (IOException e) {
                    fail(listener, new ANError(e));
                } finally {
                    response.close();
                }
            }
        });
    }

    /** Streams the body to dirPath/fileName, telling the progress. */
    private void save(ResponseBody body) throws IOException {
        final long total = body.contentLength();
        long done = 0;
        byte[] buffer = new byte[8192];
        InputStream in = body.byteStream();
        // The directory is not created here, so a missing dirPath ends in onError; the library
        // makes the directory first.
        OutputStream out = new FileOutputStream(new File(dirPath, fileName));
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                done += n;
                progress(done, total);
            }
        } finally {
            out.close();
        }
    }

    private void progress(final long done, final long total) {
        final DownloadProgressListener listener = progressListener;
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(done, total);
            }
        });
    }

    private void fail(final DownloadListener listener, final ANError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    public static class DownloadBuilder {

        private final String url;
        private final String dirPath;
        private final String fileName;
        private Object tag;
        private OkHttpClient client;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        /** Sets the request tag. */
        public DownloadBuilder setTag(Object tag) {
            this.tag = tag;
            return this;
        }

        /** Accepted and ignored: OkHttp's dispatcher runs requests in order. */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        public DownloadBuilder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        /** Builds the request. */
        public ANRequest build() {
            return new ANRequest(this);
        }
    }
}
