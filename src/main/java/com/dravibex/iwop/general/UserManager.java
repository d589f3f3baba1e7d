/*
 * Keeps the signed-in user's profile and settings in memory and persists them through
 * SerializationSpUtils under one serialized key. The last account and the bind id go as plain
 * strings into a separate preferences store. One lazily built instance serves the whole process,
 * and its constructor opens that store and loads any saved user. Reads fill the caches from
 * storage only while they are empty, and clearUser empties both caches together. Profile edits go
 * through the Updater builder, which changes the cached bean and writes it back on apply.
 */
package com.dravibex.iwop.general;

import android.support.annotation.NonNull;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.ApplicationIWOP;
import com.dravibex.iwop.models.UrlBean;
import com.dravibex.iwop.models.UserBean;
import com.dravibex.iwop.utils.SPUtils;
import com.dravibex.iwop.utils.SerializationSpUtils;

import java.util.List;

import org.json.JSONArray;

public class UserManager {
    private static UserManager mInstance;

    private static final String SER_USER = "login_user";
    private static final String KEY_SETTING = "setting";

    private static final String KEY_IS_LOGIN = "key_is_login";
    private static final String KEY_CURRENT_TENANT = "current_tenant";
    private static final String KEY_CURRENT_TENANT_NAME = "current_tenant_name";
    private static final String KEY_TENANT_LIST = "tenant_list";
    private static final String KEY_APP_LIST = "app_list";
    private static final String KEY_BIND_ID = "bind_id";
    private static final String KEY_EM_ACCOUNT = "key_em_account";
    private static final String KEY_URL = "url";

    private static final String SP_ACCOUNT_INFO = "account_info";

    private static final String KEY_LAST_ACCOUNT = "last_account";

    private UserBean mUserBean;
    private UserSetting mSetting;

    private UrlBean mUrlBean;

    private SPUtils mSPUtils;

    private Updater mUpdater;

    public static synchronized UserManager getInstance() {
        if (mInstance == null) {
            mInstance = new UserManager();
        }
        return mInstance;
    }

    private UserManager() {
        mSPUtils = new SPUtils(ApplicationIWOP.getInstance(), SP_ACCOUNT_INFO);
        loadUser();
    }

    /**
     * The cached bean is replaced before the write, so it stays in memory for this run even when
     * serialization reports failure; the result is only logged, never returned.
     */
    public void saveUser(@NonNull UserBean user) {
        if (mUserBean != null) {
            Logger.w("---dev", "用户信息已经存在,虽然我帮你存上了,但你最好查查哪里除了问题.因为原则上来说我这里并不允许反复保存");
        }
        mUserBean = user;
        boolean ok = SerializationSpUtils.serializationWithSP(user, SER_USER);
        if (ok) {
            Logger.i(1, "存储成功!");
        } else {
            Logger.i(1, "存储失败");
        }
    }

    /**
     * When nothing is stored this hands back a fresh, uncached blank bean, so callers never get
     * null, but edits to that blank copy are lost unless it is saved.
     */
    public UserBean getUser() {
        loadUser();
        if (mUserBean == null) {
            return new UserBean();
        }
        return mUserBean;
    }

    /**
     * Reads storage only while the cache is empty; once a user is cached, storage is not read
     * again until clearUser resets it.
     */
    private void loadUser() {
        if (mUserBean == null) {
            mUserBean = (UserBean) SerializationSpUtils.deserializationWithSP(ApplicationIWOP.getInstance(), SER_USER);
        }
    }

    /**
     * The cached setting is dropped too, so the next getSetting reads again instead of returning
     * the previous user's values; the last account and bind id in the preferences store are not
     * touched here.
     */
    public void clearUser() {
        mUserBean = null;
        mSetting = null;
        SerializationSpUtils.clear(SER_USER);
    }

    /**
     * Unlike getUser, a blank setting created here is cached, so changes to it last in memory
     * across calls though nothing writes them until updateSetting.
     */
    public UserSetting getSetting() {
        if (mSetting == null) {
            mSetting = (UserSetting) SerializationSpUtils.deserializationWithSP(ApplicationIWOP.getInstance(), SER_USER, KEY_SETTING);
        }
        if (mSetting == null) {
            mSetting = new UserSetting();
        }
        return mSetting;
    }

    /**
     * The write comes first and the cache changes only on success, so a failed write keeps the old
     * setting and returns false; null is refused without touching either.
     */
    public boolean updateSetting(UserSetting setting) {
        if (setting == null) {
            return false;
        }

        boolean ok = SerializationSpUtils.serializationWithSP(setting, SER_USER, KEY_SETTING);
        if (ok) {
            mSetting = setting;
            return true;
        }
        return false;
    }


    private boolean updateInfo(@NonNull UserBean userBean) {
        boolean ok = SerializationSpUtils.serializationWithSP(userBean, SER_USER);
        if (ok) {
            mUserBean = userBean;
            return true;
        }
        return false;
    }

    /**
     * 更新用户信息
     * <p>如:phone,tenantId,bindInfo,headUrl...<p/>
     */
    public Updater update() {
        // Only logs; the builder is still returned and works on whatever getUser yields, possibly
        // a blank bean.
        if (mUserBean == null) {
            Logger.e("---dev", "用户信息为空,不允许update");
        }
        return new Updater();
    }

    public static class Updater {
        /**
         * getUser returns the cached bean itself when one exists, so each setter below changes the
         * shared cached user at once, before apply persists it.
         */
        UserBean userBean = getInstance().getUser();

        private Updater() {
            if (userBean == null) {
                userBean = new UserBean();
            }
        }


        public Updater phone(String phone) {
            userBean.mPhone = phone;
            return this;
        }

        public Updater tenantId(int id) {
            userBean.mTenantId = id;
            return this;
        }

        public Updater bindInfoList(List<UserBean.BindInfo> bindInfoList) {
            userBean.mBindInfoList = bindInfoList;
            return this;
        }

        public Updater bindInfoList(JSONArray jsonArray) {
            userBean.setBindInfo(jsonArray);
            return this;
        }

        public Updater removeBindInfo(String platform) {
            userBean.removeBindInfo(platform);
            return this;
        }

        public Updater headUrl(String url) {
            userBean.mHeadImgUrl = url;
            return this;
        }

        public void apply() {
            getInstance().updateInfo(userBean);
        }
    }

    /**
     * Returns null when no account has been saved.
     */
    public String getLastUsername() {
        return mSPUtils.getString(KEY_LAST_ACCOUNT, null);
    }

    public void saveLastUsername(String account) {
        mSPUtils.put(KEY_LAST_ACCOUNT, account);
    }

    public void saveBindId(String bindId) {
        mSPUtils.put(KEY_BIND_ID, bindId);
    }

    public void removeBindId() {
        mSPUtils.remove(KEY_BIND_ID);
    }

    public String getBindId() {
        return mSPUtils.getString(KEY_BIND_ID, null);
    }
}
