/*
 * Callback that QihooUserInfoTask.doRequest invokes on the main thread.
 */
package com.qihoo.gamecenter.sdk.demos.utils;

public interface QihooUserInfoListener {

    /**
     * 用户信息请求结束；出错时 userInfo 为 null
     */
    void onGotUserInfo(QihooUserInfo userInfo);
}
