/*
 * Drives single sign-on for a Unity game through the Matrix SDK: the SDK is initialized on the
 * main thread, then OpenLogin opens the SDK's login screen. The login result arrives as a JSON
 * string in the offline-aware callback. That callback either marks the session as offline or
 * passes the result to the online callback. The online callback extracts the access token and
 * starts a user-info request, whose valid result is stored in mQihooUserInfo.
 */
package com.qihoo.gamecenter.sdk.demos.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.demos.utils.ProgressUtil;
import com.qihoo.gamecenter.sdk.demos.utils.QihooUserInfo;
import com.qihoo.gamecenter.sdk.demos.utils.QihooUserInfoListener;
import com.qihoo.gamecenter.sdk.demos.utils.QihooUserInfoTask;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.quabemex.haoguan.R;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;

public class MainActivity extends UnityPlayerActivity {
	private static final String TAG = "SdkUserBaseActivity";
	public Context mContext;

	protected boolean mIsLandscape;
	protected String mAccessToken = null;
	protected QihooUserInfo mQihooUserInfo;
	
	/**
	 * Static, so shared by every instance; reset to true at the start of each user-info request,
	 * and nothing in this class sets them false.
	 */
	protected static boolean isAccessTokenValid = true;
	protected static boolean isQTValid = true;
	
	/**
	 * True only after a login that reported offline mode; cleared when a login starts and when an
	 * online result arrives.
	 */
	private boolean mIsInOffline = false;

	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mContext = UnityPlayer.currentActivity;
		// onCreate already runs on the main thread, so posting defers SDK initialization until
		// after onCreate and the current message finish.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Initial();
			 }
		});
		
	}
	
	public void Initial() {
		//初始化SDK
        Matrix.init(this);
    }
	
	public void OpenLogin(){
		// Posting makes the login UI start on the main thread whatever thread calls OpenLogin.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				doSdkLogin();
			 }
		});
	}


    protected void doSdkLogin() {
        mIsInOffline = false;
        Intent intent = getLoginIntent();
        // The result goes to the offline-aware callback, not to mLoginCallback directly.
        Matrix.execute(this, intent, mLoginCallbackSupportOffline);
    }

    private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {

            // If the result is not valid JSON this is false, so the code below still runs and
            // finds no token.
            if (isCancelLogin(data)) {
                return;
            }
            mIsInOffline =  false;
            mQihooUserInfo = null;
            // Null when the result lacks data or data.access_token; getUserInfo is then skipped
            // and mQihooUserInfo stays null.
            mAccessToken = parseAccessTokenFromLoginResult(data);
            if (!TextUtils.isEmpty(mAccessToken)) {
                getUserInfo();
            }
        }
    };

    private IDispatcherCallback mLoginCallbackSupportOffline = new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                if (isCancelLogin(data)) {
                    return;
                }
                try {
                    JSONObject resultObject = new JSONObject(data);
                    JSONObject dataObject = resultObject.getJSONObject("data");
                    String mode = dataObject.optString("mode", "");
                    // An offline login only sets the flag and shows toasts; no token is parsed and
                    // no user info is requested.
                    if (!TextUtils.isEmpty(mode) && mode.equals("offline")) {
                        Toast.makeText(MainActivity.this, "login success in offline mode", Toast.LENGTH_SHORT).show();
                        mIsInOffline = true;
                        Toast.makeText(MainActivity.this, data, Toast.LENGTH_LONG).show();
                    } else {
                        // Online results are handed on to mLoginCallback, which checks for cancel
                        // again and then parses the token.
                        mLoginCallback.onFinished(data);
                    }
                }catch (Exception e){
                    Log.e(TAG,"mLoginCallbackSupportOffline exception",e);
                }
            }
        };

    private boolean getCheckBoxBoolean(int id) {
        return false;
    }

    private Intent getLoginIntent() {
        // The intent opens the SDK's container activity; the extras select the login function and
        // its display options.
        Intent intent = new Intent(this, ContainerActivity.class);
        /* 根据您的屏幕的方向设置。 */
        intent.putExtra("screen_orientation", true);

        /* 登录功能码 */
        intent.putExtra("function_code", 257);

        /* 是否显示关闭按钮。 */
        intent.putExtra("login_show_close_icon",true);

        return intent;
    }

    /**
     * 判断登录结果是否为取消（errno 为 -1 或缺失）
     */
    private boolean isCancelLogin(String data) {
        try {
            JSONObject json = new JSONObject(data);
            // A missing errno defaults to -1, so an absent field and an explicit -1 are both
            // treated as a cancel.
            int errNo = json.optInt("errno", -1);
            if (-1 == errNo) {
                Toast.makeText(this, data, Toast.LENGTH_LONG).show();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * 解析出登录结果中的AccessToken
     */
    private String parseAccessTokenFromLoginResult(String loginRes) {
        String accessToken = null;
        try {
            JSONObject jsonRes = new JSONObject(loginRes);
            JSONObject data = jsonRes.getJSONObject("data");
            accessToken = data.getString("access_token");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accessToken;
    }

    /**
     * 获取用户信息
     */
    private void getUserInfo() {
        isAccessTokenValid = true;
        isQTValid = true;
        final QihooUserInfoTask userInfoTask = QihooUserInfoTask.newInstance();
        // Cancelling the progress dialog cancels the pending request.
        final ProgressDialog progress = ProgressUtil.show(this, R.string.get_user_title,
                R.string.get_user_message, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (userInfoTask != null) {
                            userInfoTask.doCancel();
                        }
                    }
                });

        userInfoTask.doRequest(this, mAccessToken, Matrix.getAppKey(this),
                new QihooUserInfoListener() {

                    @Override
                    public void onGotUserInfo(QihooUserInfo userInfo) {
                        // The dialog is dismissed before validation, so it also closes when the
                        // info is null or invalid.
                        progress.dismiss();
                        if (userInfo != null && userInfo.isValid()) {
                            MainActivity.this.onGotUserInfo(userInfo);
                        }
                    }
                });

    }
	
	/**
	 * Keeps the user info; called only with valid user info.
	 */
	public void onGotUserInfo(QihooUserInfo userInfo){
		mQihooUserInfo = userInfo;
	}
}
