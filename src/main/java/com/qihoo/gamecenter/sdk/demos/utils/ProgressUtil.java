/*
 * Builds and shows a cancelable ProgressDialog from string resource ids and returns it so the
 * caller can dismiss it later; the back key cancels it and runs cancelListener.
 */
package com.qihoo.gamecenter.sdk.demos.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ProgressUtil {

    /**
     * 显示一个可取消的进度框，取消时回调 cancelListener
     */
    public static ProgressDialog show(Context context, int titleId, int messageId,
            DialogInterface.OnCancelListener cancelListener) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(titleId);
        // ProgressDialog.setMessage takes only a CharSequence, so the resource is resolved here,
        // while setTitle has an id overload.
        dialog.setMessage(context.getString(messageId));
        dialog.setCancelable(true);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
