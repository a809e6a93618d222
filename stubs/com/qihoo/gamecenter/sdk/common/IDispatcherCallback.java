// Stand-in for the game SDK's callback type (the SDK is a sign-in service, not rebuilt).
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
    void onFinished(String data);
}
