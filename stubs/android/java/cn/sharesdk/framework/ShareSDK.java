// Stand-in for ShareSDK: platform registry; users come from the stand-in's settings (stub-services.properties).
package cn.sharesdk.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Properties;

import cn.sharesdk.wechat.friends.Wechat;

public class ShareSDK {
    private static final Platform sWechat = new Wechat();

    /** Sets the app's developer info (AppId, AppSecret, Enable...) of a platform. */
    public static synchronized void setPlatformDevInfo(String name, HashMap<String, Object> devInfo) {
        if (Wechat.NAME.equals(name)) {
            sWechat.setDevInfo(devInfo);
        }
    }

    /** The one instance of the named platform, or null for an unknown name. */
    public static Platform getPlatform(String name) {
        return Wechat.NAME.equals(name) ? sWechat : null;
    }

    /**
     * Reads every setting starting with prefix from stub-services.properties, each replaced by the
     * system property of the same name when that is set; the keys lose the prefix.
     */
    static HashMap<String, Object> readUser(String prefix) {
        Properties props = new Properties();
        InputStream in = ShareSDK.class.getClassLoader().getResourceAsStream("stub-services.properties");
        try {
            props.load(new InputStreamReader(in, "UTF-8"));
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException("stub-services.properties unreadable", e);
        }
        HashMap<String, Object> user = new HashMap<>();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                user.put(key.substring(prefix.length()), System.getProperty(key, props.getProperty(key)));
            }
        }
        return user;
    }
}
