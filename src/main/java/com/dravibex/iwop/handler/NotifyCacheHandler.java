/*
 * Caches notification lists and notification groups for the current user. Notification items go to
 * a NotifyDBManager store keyed by group id and group type, where an empty type maps to "normal".
 * Groups are serialized through SerializationSpUtils under a name made of the current user's id
 * followed by the server base URL, so each account and server pair keeps its own set. Instances
 * come from create(), and the constructor dereferences UserManager's current user, so a user must
 * be set before one is made.
 */
package com.dravibex.iwop.handler;

import android.content.Context;
import android.text.TextUtils;

import com.generallibrary.utils.Logger;
import com.google.gson.Gson;
import com.dravibex.iwop.db.NotifyDBManager;
import com.dravibex.iwop.general.AppSettingManager;
import com.dravibex.iwop.general.UserManager;
import com.dravibex.iwop.models.NotifyBean;
import com.dravibex.iwop.models.NotifyGroupBean;
import com.dravibex.iwop.utils.SPUtils;
import com.dravibex.iwop.utils.SerializationSpUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyCacheHandler {

    public static final String KEY_NOTIFY_LIST = "notify_list_";
    public static final String KEY_NOTIFY_GROUP = "notify_group";
    public static final String GROUP_TYPE_NORMAL = "normal";

    public static final String SER_NOTIFY = "iwop_notify_list";
    public static final String SER_NOTIFY_GROUP = "iwop_notify_group";
    private final NotifyDBManager mNotifyDBManager;
    private final SPUtils mSPUtils;
    private Context mContext;

    private NotifyCacheHandler(Context context) {
        mContext = context;
        mSPUtils = new SPUtils(mContext, SER_NOTIFY);
        String userName = UserManager.getInstance().getUser().mId;
        mNotifyDBManager = new NotifyDBManager(mContext);
    }

    public static NotifyCacheHandler create(Context context) {
        return new NotifyCacheHandler(context);
    }

    /**
     * Converts the beans to JSON with Gson and adds them to the group without clearing what is
     * stored. A null list is ignored.
     */
    public void saveNotifyList(int groupId, String groupType, List<NotifyBean> notifyList) {
        if (notifyList == null) {
            return;
        }
        if (TextUtils.isEmpty(groupType)) {
            groupType = GROUP_TYPE_NORMAL;
        }
        Gson gson = new Gson();
        String listJson = gson.toJson(notifyList);
        JSONArray array = null;
        try {
            array = new JSONArray(listJson);
            mNotifyDBManager.addDatas(groupId, groupType, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds to the group when the incoming batch shares at least one item with the stored list, and
     * otherwise replaces the group. For example, stored [A,B] with incoming [B,C] is added on top,
     * while incoming [C,D] deletes A and B first.
     */
    public void saveNotifyList(int groupId, String groupType, JSONArray notifyList) {
        if (notifyList == null) {
            return;
        }
        if (TextUtils.isEmpty(groupType)) {
            groupType = GROUP_TYPE_NORMAL;
        }
        JSONArray list = mNotifyDBManager.getMsgArray(groupId, groupType);
        Logger.i(1, "list:" + list.toString());
        Logger.i(1, "listSize:" + list.length());
        if (isArrayContains(notifyList, list)) {
            mNotifyDBManager.addDatas(groupId, groupType, notifyList);
        } else {
            mNotifyDBManager.deleteByGroup(groupId, groupType);
            mNotifyDBManager.addDatas(groupId, groupType, notifyList);
        }

    }

    /**
     * An empty groupType maps to "normal", the same as in the save and read methods, so the same
     * group is hit.
     */
    public void dropNotifyGroup(int groupID, String groupType) {
        if (TextUtils.isEmpty(groupType)) {
            groupType = GROUP_TYPE_NORMAL;
        }
        mNotifyDBManager.deleteByGroup(groupID, groupType);
    }

    public JSONArray getNotifyList(int groupId, String groupType) {
        if (TextUtils.isEmpty(groupType)) {
            groupType = GROUP_TYPE_NORMAL;
        }
        JSONArray notifyList = mNotifyDBManager.getMsgArray(groupId, groupType);
        Logger.i(1, "notifyList:" + notifyList);
        return notifyList;
    }

    public void saveNotifyGroup(List<NotifyGroupBean> groupBeans) {
        if (groupBeans == null) {
            return;
        }
        // The storage name concatenates the user id and the base URL. For example, user "u1" on
        // base URL "srvA" gives "u1srvA", and getNotifyGroups must build the same name to read it
        // back.
        String name = UserManager.getInstance().getUser().mId + AppSettingManager.getInstance().getUrlInfo().baseURL;
        SerializationSpUtils.serializationWithSP(groupBeans, SER_NOTIFY_GROUP, name);
    }

    public List<NotifyGroupBean> getNotifyGroups() {
        String name = UserManager.getInstance().getUser().mId + AppSettingManager.getInstance().getUrlInfo().baseURL;
        // A null result from storage is returned as null. Otherwise entries that are not
        // NotifyGroupBean are dropped instead of causing a cast failure.
        List<Object> objs = (List<Object>) SerializationSpUtils.deserializationWithSP(mContext, SER_NOTIFY_GROUP, name);
        if (objs == null) {
            return null;
        }
        List<NotifyGroupBean> result = new ArrayList<>();
        for (Object obj : objs) {
            if (obj instanceof NotifyGroupBean) {
                result.add((NotifyGroupBean) obj);
            }
        }
        return result;
    }

    /**
     * Returns true at the first pair of elements that JSONObject.equals reports as equal, checking
     * every pair in an O(n·m) scan. If either array is empty, it returns false.
     */
    public boolean isArrayContains(JSONArray array1, JSONArray array2) {
        for (int i = 0; i < array1.length(); i++) {
            JSONObject jsonObject1 = array1.optJSONObject(i);
            for (int j = 0; j < array2.length(); j++) {
                JSONObject jsonObject2 = array2.optJSONObject(j);
                if (jsonObject1.equals(jsonObject2)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void isCacheContains(JSONArray array1) {

    }
}
