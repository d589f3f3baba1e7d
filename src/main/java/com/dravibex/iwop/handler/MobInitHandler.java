/*
 * Initializes MobSDK and registers WeChat credentials with ShareSDK. initPlatforms reads the
 * WeChat id and secret from string resources and passes them in the platform info map registered
 * under Wechat.NAME, with Id, SortId and Enable given as strings.
 */
package com.dravibex.iwop.handler;

import android.content.Context;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import com.dravibex.iwop.R;
import com.mob.MobSDK;

import java.util.HashMap;

public class MobInitHandler {
    public static void initMob(Context context) {
        String key = context.getString(R.string.mob_app_key);
        String secret = context.getString(R.string.mob_app_secret);
        MobSDK.init(context, "", "");
    }

    public static void initPlatforms(Context context) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        String wechatId = context.getString(R.string.wechat_app_id);
        String wechatSecret = context.getString(R.string.wechat_secret);
        hashMap.put("Id", "1");
        hashMap.put("SortId", "1");
        hashMap.put("AppId", wechatId);
        hashMap.put("AppSecret", wechatSecret);
        hashMap.put("Enable", "true");
        ShareSDK.setPlatformDevInfo(Wechat.NAME, hashMap);
    }
}
