/*
 * Holds the id and name read from a user-info JSON reply; a missing field reads as an empty
 * string, so isValid is true only when the reply carried a non-empty id.
 */
package com.qihoo.gamecenter.sdk.demos.utils;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 游戏服务器返回的用户信息：{"id":...,"name":...}
 */
public class QihooUserInfo {
    private final String id;
    private final String name;

    public QihooUserInfo(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(id);
    }
}
