package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Observable;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A JSON document fetched over HTTP on OkHttp's threads and handed to parseData on the main
 * looper. With an update interval it is fetched again after each answer.
 */
public abstract class JSONFeed extends Observable {

    private static final OkHttpClient client = new OkHttpClient();
    private static OkHttpClient cachingClient;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OkHttpClient feedClient = client;
    private String url;
    private Call call;
    private File resultFile;
    private int updateInterval = -1;
    private boolean backgroundUpdate = false;
    private long httpServerOffset = 0;

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            if (backgroundUpdate || !MainApplication.isBackground()) startFeed();
            else scheduleUpdate();
        }
    };

    public abstract void parseData(InputStream in);

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Milliseconds between fetches; -1 fetches once per startFeed.
     */
    public void setUpdateInterval(int updateInterval) {
        this.updateInterval = updateInterval;
    }

    /**
     * Whether the periodic fetch goes on while no screen of the app is started.
     */
    public void setBackgroundUpdate(boolean backgroundUpdate) {
        this.backgroundUpdate = backgroundUpdate;
    }

    /**
     * Keeps the last answer in the cache folder and parses it first on the next startFeed.
     */
    public void setCacheResult(Context context, boolean cacheResult) {
        resultFile = cacheResult ? new File(context.getCacheDir(), getClass().getSimpleName() + ".json") : null;
    }

    /**
     * Lets OkHttp's HTTP cache in the cache folder answer where the server allows it.
     */
    public void setCache(Context context, boolean cache) {
        synchronized (JSONFeed.class) {
            if (cache && cachingClient == null) {
                cachingClient = client.newBuilder().cache(new Cache(new File(context.getCacheDir(), "feeds"), 1024 * 1024)).build();
            }
        }
        feedClient = cache ? cachingClient : client;
    }

    /**
     * The local clock less the server's, from the Date header of the last answer, in ms.
     */
    public long getHttpServerOffset() {
        return httpServerOffset;
    }

    public void startFeed() {
        if (resultFile != null && resultFile.exists()) {
            try (InputStream in = new FileInputStream(resultFile)) {
                parseData(in);
            } catch (IOException e) {
                Log.e("cached result: " + e.getMessage());
            }
        }
        final Call thisCall = feedClient.newCall(new Request.Builder().url(url).build());
        call = thisCall;
        thisCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call failed, IOException e) {
                Log.e(url + ": " + e.getMessage());
                handler.post(() -> {
                    if (call == thisCall) scheduleUpdate();
                });
            }

            @Override
            public void onResponse(Call answered, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    onFailure(answered, new IOException("HTTP " + response.code()));
                    return;
                }
                final byte[] data = response.body().bytes();
                final Date date = response.headers().getDate("Date");
                if (resultFile != null) {
                    try (FileOutputStream out = new FileOutputStream(resultFile)) {
                        out.write(data);
                    }
                }
                handler.post(() -> {
                    if (call != thisCall || thisCall.isCanceled()) return;
                    if (date != null) httpServerOffset = System.currentTimeMillis() - date.getTime();
                    parseData(new ByteArrayInputStream(data));
                    scheduleUpdate();
                });
            }
        });
    }

    public void stopFeed() {
        if (call != null) call.cancel();
        call = null;
        handler.removeCallbacks(update);
    }

    private void scheduleUpdate() {
        if (updateInterval > 0) handler.postDelayed(update, updateInterval);
    }
}
