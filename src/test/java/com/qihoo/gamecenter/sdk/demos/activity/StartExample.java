/*
 * Runs the login flow once and prints the outcome: launches MainActivity, opens the SDK screen,
 * logs in with the "account" system property (empty by default) and prints the toast, the token
 * and any user info kept. It leaves user_info_url as the manifest sets it, so user info is found
 * only if a server is answering at that address.
 */
package com.qihoo.gamecenter.sdk.demos.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.demos.utils.QihooUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's start example: does Unity's part (launches MainActivity, calls OpenLogin() as the game's
 * script does), logs in on the SDK's stand-in screen with -Daccount=... and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.OpenLogin();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        main.idle();
        ContainerActivity screen = Robolectric.buildActivity(ContainerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(android.R.id.edit)).setText(System.getProperty("account", ""));
        screen.findViewById(android.R.id.button1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Polls up to 500 x 10 ms, idling the main looper each time, until the reply dismisses the
        // dialog; with no dialog the loop is skipped.
        for (int i = 0; i < 500 && dialog != null && dialog.isShowing(); i++) {
            Thread.sleep(10);
            main.idle();
        }
        QihooUserInfo info = activity.mQihooUserInfo;
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("access token: \"" + activity.mAccessToken + "\"");
        System.out.println("user info requested: " + (dialog != null ? "yes" : "no"));
        System.out.println("user info kept: "
                + (info == null ? "none" : "id=" + info.getId() + " name=" + info.getName()));
    }
}
