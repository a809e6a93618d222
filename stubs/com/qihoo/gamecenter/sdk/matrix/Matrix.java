// Stand-in for the game SDK's entry point (the SDK is a sign-in service, not rebuilt): it keeps the
// caller's callback, starts the SDK's screen and reads the app key from the manifest's <meta-data>.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

public class Matrix {
    private static final String TAG = "Matrix";
    private static IDispatcherCallback sCallback;

    public static void init(Activity activity) {
        Log.i(TAG, "init for " + activity.getClass().getName());
    }

    public static void execute(Activity activity, Intent intent, IDispatcherCallback callback) {
        sCallback = callback;
        activity.startActivity(intent);
    }

    /** Hands the SDK screen's answer to the callback that execute kept. */
    public static void answer(String data) {
        IDispatcherCallback callback = sCallback;
        sCallback = null;
        if (callback != null) {
            callback.onFinished(data);
        }
    }

    public static String getAppKey(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("matrix_app_key");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
