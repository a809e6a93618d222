/*
 * Fetches user info over HTTP. doRequest builds the URL from the manifest's user_info_url
 * meta-data plus access_token and app_key, runs request on a new thread and posts the parsed
 * result back through a main-looper Handler. doCancel only sets a flag that the posted runnable
 * checks, so the HTTP call still completes but a result not yet handed over is dropped.
 */
package com.qihoo.gamecenter.sdk.demos.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 向游戏服务器请求用户信息（地址在 AndroidManifest 的 meta-data "user_info_url" 中）
 */
public class QihooUserInfoTask {
    private static final String TAG = "QihooUserInfoTask";

    /**
     * Written by doCancel and read on the main thread, hence volatile; it is never cleared, so a
     * cancelled instance drops every later result too.
     */
    private volatile boolean mCancelled;

    public static QihooUserInfoTask newInstance() {
        return new QihooUserInfoTask();
    }

    /**
     * 在后台线程请求，在主线程把结果交给 listener；网络错误或应答不是 JSON 时结果为 null
     */
    public void doRequest(Context context, String accessToken, String appKey,
            final QihooUserInfoListener listener) {
        final String url;
        try {
            // appendQueryParameter percent-encodes both values, e.g. a token "a b" goes out as
            // access_token=a%20b.
            url = Uri.parse(context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("user_info_url")).buildUpon()
                    .appendQueryParameter("access_token", accessToken)
                    .appendQueryParameter("app_key", appKey).build().toString();
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // request catches every Exception and returns null, so the listener is always
                // posted to unless the task was cancelled.
                final QihooUserInfo userInfo = request(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread right before delivery, so a doCancel made on
                        // the main thread before this runnable runs suppresses the callback.
                        if (!mCancelled) {
                            listener.onGotUserInfo(userInfo);
                        }
                    }
                });
            }
        }).start();
    }

    public void doCancel() {
        mCancelled = true;
    }

    private static QihooUserInfo request(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever the headers say; a non-JSON body throws
                // JSONException, caught below.
                return new QihooUserInfo(new JSONObject(body.toString(StandardCharsets.UTF_8.name())));
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            // A 4xx or 5xx status makes getInputStream throw, so such replies also end here and
            // yield null.
            Log.e(TAG, "user info request failed", e);
            return null;
        }
    }
}
