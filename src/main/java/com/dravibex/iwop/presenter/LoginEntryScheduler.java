/*
 * Builds the encrypted payload for login requests. The login fields are put into a JSON object
 * with a device block, and that JSON text is AES-encrypted with a fresh random key and IV. The
 * random string that holds the key and IV is then RSA-encrypted with the login public key and sent
 * as "salt". The init methods build the JSON for password, verification-code, WeChat, SSO and SMS
 * requests and hand it to getLoginDataEntry. That method returns key, iv, salt and the final JSON
 * in a LoginDataEntryHolder, or through LoginDataCallback in its other overload. The encryption
 * work is done by the instance's DataEntryHandler.
 */
package com.dravibex.iwop.presenter;

import android.os.Build;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.handler.DataEntryHandler;
import com.dravibex.iwop.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginEntryScheduler {
    private final DataEntryHandler mDataHandler = new DataEntryHandler();
    /**
     * TYPE_GET_SMS has no case of its own in initLoginDataJson and falls to the default field
     * names.
     */
    public static final int TYPE_PWD = 1;
    public static final int TYPE_VER = 2;
    public static final int TYPE_WX_CODE = 3;
    public static final int TYPE_GET_SMS = 4;
    public static final int TYPE_SSO = 5;

    /**
     * The server's login public key: the system property iwop.login.publicKey when set, else the
     * embedded key.
     */
    private static final String LOGIN_PUBLIC_KEY = System.getProperty("iwop.login.publicKey",
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAujc6tF4pjoNbqLZz8+UQ" +
                    "QdT0w0SsuzMH5SPa13lsIZQOgMUVYONR1u4TeEBKbyQg36o9WOUznf18S5/+W" +
                    "DVLAjzVbIa15bx1N57dKnBYbzdbGZox6SPxokLFkx/NtBeAN07st79R8crZPM" +
                    "o69jIBGpcLxJzmQQvHJzlZS7TXE5eGKDQcLC7cFxzaUHDsDfmynDWKJHE7y1Z" +
                    "dogR4rxdETCRQaNmVfj4p77J6ZJwPjMbbukctg9HkTxjICYFnscFnv6CG/82d" +
                    "vvu7OGMY3EM9WH/suN7k+PtcCMdsFxE4SHSIny8qt/JFXhBRaMdlC8Wx1PLe9" +
                    "p4X05cfYKC3XqNCVQIDAQAB");

    public LoginEntryScheduler() {
    }

    public void test() {
        Observable<Object> ob = Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                getLoginDataEntry("", new LoginDataCallback() {
                    @Override
                    public void onSuccess(String key, String iv, String salt, String loginData) {

                    }

                    @Override
                    public void onError(String msg) {

                    }
                });
            }
        });
        ob.subscribe(new Observer<Object>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object o) {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Callback form of the holder-returning overload below; a null random string ends in onError
     * with an empty message.
     */
    public void getLoginDataEntry(String loginData, LoginDataCallback callback) {
        String s = StringUtils.randomString(40);
        if (s == null) {
            callback.onError("");
            return;
        }
        // The random string is split by position: key is chars 0 to 15 and iv chars 20 to 35, 16
        // chars each, while chars 16 to 19 and 36 to 39 go into neither. All 40 chars, key and iv
        // included, are RSA-encrypted into salt. randomString must return at least 36 chars, or
        // substring throws.
        String key = s.substring(0, 16);
        String iv = s.substring(20, 36);
        String salt = mDataHandler.RSAEncryptByPublicKey(s.getBytes(), LOGIN_PUBLIC_KEY)
                .base64Encode()
                .noWrap()
                .String();
        String loginJson = encryptLoginData(loginData, salt, key, iv);
        callback.onSuccess(key, iv, salt, loginJson);
    }

    /**
     * Returns null when randomString gives null, and the init methods pass that null on to their
     * callers.
     */
    public LoginDataEntryHolder getLoginDataEntry(String loginData) {
        String s = StringUtils.randomString(40);
        if (s == null) {
            return null;
        }
        String key = s.substring(0, 16);
        String iv = s.substring(20, 36);
        String salt = mDataHandler.RSAEncryptByPublicKey(s.getBytes(), LOGIN_PUBLIC_KEY)
                .base64Encode()
                .noWrap()
                .String();
        String loginJson = encryptLoginData(loginData, salt, key, iv);
        return new LoginDataEntryHolder(key, iv, salt, loginJson);
    }

    /**
     * The payload is AES-encrypted with the given key and iv, then Base64-encoded without line
     * breaks.
     */
    private String encryptLoginData(String loginData, String salt, String key, String iv) {
        String data = mDataHandler.AESEncrypt(loginData, key, iv)
                .base64Encode()
                .noWrap()
                .String();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("data", data)
                    .put("salt", salt)
                    .put("version", "ver2018");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // org.json writes "/" as "\/", and Base64 text can contain "/", so the escape is undone
        // across the whole string. If a put fails, the error is printed and the fields after it
        // are missing.
        return jsonObject.toString().replace("\\/", "/");
    }

    /**
     * SMS code request: the phone plus a fixed type value, encrypted the same way as a login.
     */
    public LoginDataEntryHolder initSMSDataJson(String phone) {
        JSONObject loginJb = new JSONObject();
        try {
            loginJb.put("phone", phone)
                    .put("type", "SMS_IDENTITY_LOGIN_CODE");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getLoginDataEntry(loginJb.toString());
    }

    /**
     * The two credentials go under names chosen by type: TYPE_PWD uses username/password, TYPE_VER
     * phone/code, TYPE_WX_CODE state/code, TYPE_SSO ticket/from, and anything else phone/code.
     * Example: type 5 with ("t1", "app") gives {"ticket":"t1","from":"app","device":{...}}.
     * deviceToken fills both deviceId and pushId, and model is Build.BRAND.
     */
    public LoginDataEntryHolder initLoginDataJson(String username, String password, int type, String deviceToken) {
        JSONObject loginJb = new JSONObject();
        JSONObject deviceJb = new JSONObject();

        String key1;
        String key2;
        switch (type) {
            case TYPE_PWD:
                key1 = "username";
                key2 = "password";
                break;
            case TYPE_VER:
                key1 = "phone";
                key2 = "code";
                break;
            case TYPE_WX_CODE:
                key1 = "state";
                key2 = "code";
                break;
            case TYPE_SSO:
                key1 = "ticket";
                key2 = "from";
                break;
            default:
                key1 = "phone";
                key2 = "code";
                break;
        }
        String brand = Build.BRAND;
        Logger.i(1, "brand:" + brand);
        try {
            deviceJb.put("tag", "android")
                    .put("product", "iwopcccc")
                    .put("model", brand)
                    .put("deviceId", deviceToken)
                    .put("pushId", deviceToken)
                    .put("description", "");
            loginJb.put(key1, username)
                    .put(key2, password)
                    .put("device", deviceJb);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // only the field names are logged, the values hold credentials
        Logger.i(1, "loginJb:" + loginJb.names());
        return getLoginDataEntry(loginJb.toString());
    }

    /**
     * wxData must be the text of a JSON object; it is parsed and the device block is added to it
     * alongside its own fields.
     */
    public LoginDataEntryHolder initLoginDataJsonWxAuth(String wxData, String deviceToken) {
        JSONObject loginJb = null;
        JSONObject deviceJb = new JSONObject();
        String brand = Build.BRAND;
        Logger.i(1, "brand:" + brand);
        try {
            deviceJb.put("tag", "android")
                    .put("product", "iwopcccc")
                    .put("model", brand)
                    .put("deviceId", deviceToken)
                    .put("pushId", deviceToken)
                    .put("description", "");
            loginJb = new JSONObject(wxData);
            loginJb.put("device", deviceJb);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // only the field names are logged, the values hold credentials
        Logger.i(1, "loginJb:" + loginJb.names());
        return getLoginDataEntry(loginJb.toString());
    }

    public interface LoginDataCallback {
        void onSuccess(String key, String iv, String salt, String loginData);

        void onError(String msg);
    }

    /**
     * Inner non-static class, so each holder is tied to a scheduler instance; its fields are
     * package-private.
     */
    public class LoginDataEntryHolder {
        final String key;
        final String iv;
        final String salt;
        final String loginEntryData;

        public LoginDataEntryHolder(String key, String iv, String salt, String loginEntryData) {
            this.key = key;
            this.iv = iv;
            this.salt = salt;
            this.loginEntryData = loginEntryData;
        }
    }
}
